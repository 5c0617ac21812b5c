/*
 * Runs a radio screen that lists tracks or streams built from resource arrays, plays them through
 * a bound AudioService, and offers per-row context actions for track info, sharing, system sounds
 * and caching. An expandable playlist is not built here: the playlist manager service is asked for
 * it by intent, and the result comes back as a local broadcast that PlaylistManagerReceiver
 * installs into the list and hands to the audio service. onStart binds the audio service and
 * registers three local receivers, and onStop undoes both after saving the playlist, so playback
 * events reach the screen only between those calls. Playback broadcasts and now-playing refreshes
 * are ignored unless this screen's playlist is the one the service holds, as tested by
 * isPlaylistActive. Track info uses two managed dialogs: id 3 shows progress while a background
 * task fetches tags or station data, and id 2 shows the result kept in the trackInfo fields, which
 * survive recreation through the saved instance state.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Receives clicks from the player buttons, and row clicks and context-menu creation from the
 * PlaylistAdapter that setupRecyclerView creates and hands this activity.
 */
public class Shoutcastradio_1599835484_7de006d818 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is null until built in onCreate or delivered by the
     * playlist manager, it is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and when the
     * service connects it may be swapped for the service's own instance if the two are isSameAs.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; it stays null until the
     * bind completes, so each use checks it first.
     */
    private AudioService audioService;
    private CacheSession cacheSession;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindRequested stops
     * onStart from issuing a second bind while one is pending; onStop resets both after unbinding
     * so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Bound cache service, or null. When null, download and delete requests fall back to starting
     * AudioCacheService with an explicit intent, while cancel and progress reset are skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * True when the refresh spinner was requested while refreshMenuItem did not yet exist;
     * onCreateOptionsMenu starts the spinner then. It is kept in the saved instance state so a
     * request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set from playlistExpandable in onCreate and
     * restored on recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * When true and no autoPlayTrack is pending, the list setup or the service connection starts
     * track 0 and clears the flag; onCreate sets it to false.
     */
    private boolean playlistNeedsRefresh;
    /**
     * Track index from the launch intent extra AutoPlayTrack, where -1 means none. It is read only
     * on a fresh launch and reset to -1 once consumed, so a requested track is started at most
     * once.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean isRetaining;
    /**
     * Whether the playlist is built by the playlist manager from resource arrays rather than
     * synchronously here; it decides the refresh item, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * These four flags gate both the entries offered in onCreateItemContextMenu and the actions
     * taken in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareAction = true;
    private static boolean sPendingUpdate = true;
    /**
     * Created while the activity is constructed, so its Runnables run on that thread's looper;
     * fetch callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track info dialog state. The fetch callbacks write these fields, onPrepareDialog copies them
     * into dialog 2, and onSaveInstanceState and onCreate carry them across recreation so an open
     * dialog reappears with the same text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. A non-null value in the saved state tells onCreate that a
     * fetch was running, which makes the playlist load use a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared whenever a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri compared by isDifferentFromLastBad; when a live stream's uri equals it, the station
     * query is skipped and the item is shown without station data. Declared volatile so a write
     * from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * ARGB tint for the player buttons and texts, replaced by applyToolbarColor.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from the string-array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color1 of -1 leaves toolbarColor and the controls background untouched; any other value
     * paints the music_controls layout. color2 goes to applyToolbarColor, where -1 means take the
     * tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color1, int color2) {
        if (color1 != -1) {
            toolbarColor = color1;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(color2);
    }

    /**
     * Empty override, so the superclass implementation does not run when the user leaves the
     * activity.
     */
    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Works out this.primaryColor and secondaryColor, then tints the play, pause and stop buttons
     * and the title and time texts; views absent from the inflated layout are skipped one by one.
     */
    private void applyToolbarColor(int primaryColor) {
        int color;

        // -1 means: take the primary color from the toolbar theme.
        if (primaryColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // secondaryColor defaults to the primary and is replaced by the theme's secondary color,
        // derived from the primary, when the toolbar theme resolves.
        secondaryColor = this.primaryColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), this.primaryColor);
        }

        // Tint the player controls and texts with the primary color.
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its color with the tint.
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599835484_7de006d818_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onPause() {
        // Saves the first visible row and the playlist's playback state and index, so
        // restoreListIndex can scroll back once the list is rebuilt.
        super.onPause();

        saveListState();
        isRetaining = false;
    }

    @Override
    protected void setContentView() {
        // Hook through which the base activity installs the layout holding the recycler, the
        // controls stub and the ad container.
        setContentView(com.mivorio.dev241078.app883936.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts only reach receivers in this process; the receivers set up in onStart
        // register with this instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599835484_7de006d818_activity_title);

        // The stub is replaced by radio_controls. An inflated id of -1 (View.NO_ID) keeps the
        // root's own id from that layout, and onToolbarSwatchReady later looks the controls up
        // under R.id.music_controls as a LinearLayout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View contentLayout = viewStub.inflate();
            if (contentLayout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Button fields may already be set; the lookup runs only when a field is null, and a
        // button absent from the layout is left without a listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, as it is used without a null check.
        // setHasFixedSize tells the view its size does not depend on the adapter contents, letting
        // it skip relayout on data changes.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks stationId as unset; the default taken here is later passed to
        // ColorUtils.getLabel for the fallback share text.
        if (stationId == -1) {
            stationId = ColorUtils.getDefaultColor(this);
        }

        boolean retainStuff = false;
        // Restore after recreation. retainStuff becomes true when the info dialog was open or a
        // fetch was pending, and that later forces a playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retainStuff = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                retainStuff = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes back on screen at once through setTrackTitle, which also
            // stores it again in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the track to play automatically, if any.
        Intent intent = getIntent();
        // Only on a fresh launch: after recreation autoPlayTrack stays -1, so rotating the screen
        // does not restart the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistNeedsRefresh = false;
        // If the manager is already loading or expanding, its finishing broadcast will deliver the
        // playlist, so no new request is sent. The expandable flag is computed only on a fresh
        // launch, the restored value standing otherwise, and the spinner shows only while
        // expanding.
        if (Shoutcastradio_1599835484_7de006d818_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599835484_7de006d818_track_types, R.array.Shoutcastradio_1599835484_7de006d818_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1599835484_7de006d818_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // The manager is idle: either ask it for a stored playlist or build one here,
            // depending on the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599835484_7de006d818_track_types, R.array.Shoutcastradio_1599835484_7de006d818_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, is the max age sent for the stored
                // playlist; with retained dialog state 0 is sent instead.
                long maxAge = (showingTrackInfo || retainStuff) ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable: the playlist is built now from the file, title, description and
                // type arrays, with the saved shuffle mode, repeat off and the class name as id,
                // and attached to the list at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599835484_7de006d818/radio_playlist_38";
                expander = expander.fromResources(this, R.array.Shoutcastradio_1599835484_7de006d818_track_files, R.array.Shoutcastradio_1599835484_7de006d818_track_titles, R.array.Shoutcastradio_1599835484_7de006d818_track_descriptions, R.array.Shoutcastradio_1599835484_7de006d818_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                playlist = expander.build();

                // audioService is still null in onCreate, since binding starts in onStart, so this
                // call only attaches and scrolls the list and leaves autoplay to
                // onServiceConnected.
                setupRecyclerView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's primary color.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with the share icon, or removed when the share
        // action is hidden.
        if (showShareAction) {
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

        // refreshMenuItem is kept so the spinner methods can expand or collapse its action view,
        // and a spinner requested before the menu existed starts now. Without the refresh action
        // the field is nulled, which reduces the spinner methods to flag updates.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /** Called when a menu item is selected. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share text, in order of preference: the service's now-playing text plus a remote
                // item's uri; else the local playlist's current item; else the station label.
                // Example: now playing Song on a remote item gives listening_to(Song), a space,
                // then the item's uri.
                String currentTrackTitle = "";
                AudioItem currentTrackItem = null;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder counts as no text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentTrackTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null && currentTrackItem.isRemote()) {
                        if (currentTrackTitle.length() > 0) {
                            currentTrackTitle += " ";
                        }
                        currentTrackTitle += currentTrackItem.uri;
                    }
                } else {
                    // Without a service track the local cursor is used; a current index of -1
                    // means nothing is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        currentTrackTitle = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (currentTrackTitle.length() == 0) {
                    currentTrackTitle = getString(R.string.listening_to, ColorUtils.getLabel(this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrackTitle);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first because the expanded playlist is installed
                // through setupRecyclerView, which scrolls back to the saved row.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop reaches the service as a started-service intent carrying its stop
                    // action, not as a direct method call.
                    startService(new Intent(audioService.getStopAction(), null, Shoutcastradio_1599835484_7de006d818.this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them; no
            // toast appears because msg is null.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items are handled here only when a playlist exists; otherwise they fall
            // through to the superclass.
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

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The menu item id carries the row position and the group id the action, as set when the row
     * menu is built; an id of -1 goes straight to the superclass. Each group listed below reports
     * handled even when its action is skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            // Group ids are the ones used in onCreateTrackContextMenu and by the list rows.
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. The
                // request constant doubles as the sound type; without WRITE_SETTINGS the user is
                // sent through requestWriteSettingsPermission, and onActivityResult resumes with
                // the remembered code and index.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_REQUEST_INT, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST_INT, index);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_REQUEST_INT, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_REQUEST_INT, index);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_REQUEST_INT, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_REQUEST_INT, index);
                        }
                    }
                    handled = true;
                    break;

                // Group 4 shares one row's text from buildNowPlayingText; a missing playlist or
                // item gives a toast instead of the share sheet.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        int message;
                        if (playlist != null) {
                            AudioItem ae = playlist.getItem(index);
                            if (ae != null) {
                                String text = buildNowPlayingText(ae);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = R.string.error_no_playlist;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                // Group 6 remembers the item and shows the progress dialog; onPrepareDialog for id
                // 3 then starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem(index);
                        if (ae != null) {
                            pendingTrackItem = ae;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                // Group 11 downloads a non-live track and plays it when the download finishes. The
                // cache service gets a PendingIntent wrapping a PLAY intent for AudioService with
                // the row index, the player type, playlist id, manager prefix and title, plus a
                // nested PendingIntent that loads the stored playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem(index);
                        if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream()) {
                            // A fresh request code for each PendingIntent keeps them distinct;
                            // with flags 0, an equal intent under a reused code would return the
                            // existing PendingIntent with its old extras.
                            int requestCode = RequestCodes.next();

                            Playlist playlist1 = playlist;
                            String title = ae.title;
                            Intent cacheDownloadResponseIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                            cacheDownloadResponseIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                            cacheDownloadResponseIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);

                            if (playlist1 != null) {
                                cacheDownloadResponseIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlist1.id);
                            }
                            cacheDownloadResponseIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599835484_7de006d818_PlaylistManager.getPrefix());

                            if (title != null && title.isEmpty() == false) {
                                cacheDownloadResponseIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Shoutcastradio_1599835484_7de006d818_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1599835484_7de006d818_playlist.json");
                            PendingIntent p = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            cacheDownloadResponseIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", p);

                            PendingIntent pi = PendingIntent.getService(this, requestCode, cacheDownloadResponseIntent, 0);
                            if (pi != null) {
                                // Bound: the cache service is called directly. Unbound: it is
                                // started with a DOWNLOAD intent carrying the uri, autoplay true
                                // and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(ae.uri, false, true, pi);
                                } else {
                                    Intent msgIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    msgIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", ae.uri);
                                    msgIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    msgIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pi);
                                    startService(msgIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Group 12 downloads a non-live track without autoplay, directly or through a
                // DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem(index);
                        if (ae != null && ae.isDownloadable() && !ae.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(ae.uri);
                            } else {
                                Intent msgIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", ae.uri);
                                msgIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                startService(msgIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                // Group 13 cancels a download only while the cache service is bound.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem ae = playlist.getItem(index);
                        if (ae != null) {
                            String uri = ae.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                    handled = true;
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                case 15:
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                // Group 16 pauses only when this row is the current index of a playlist that
                // isSameAs the service's; other rows are ignored.
                case 16:
                    boolean isCurrent = false;
                    if (audioService != null && playlist != null) {
                        Playlist curPlaylist = audioService.getPlaylist();
                        isCurrent = playlist.isSameAs(curPlaylist) && playlist.isCurrentIndex(index);
                    }

                    if (isCurrent) {
                        // The player type and auto-start flag are set on the service before the
                        // pause intent is sent.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent msgIntent = new Intent(audioService.getPauseAction(), null, Shoutcastradio_1599835484_7de006d818.this, audioService.getClass());
                        startService(msgIntent);
                    }
                    handled = true;
                    break;

                // Group 17 applies the same current-row test and sends the stop action instead.
                case 17:
                    isCurrent = false;
                    if (audioService != null && playlist != null) {
                        Playlist curPlaylist = audioService.getPlaylist();
                        isCurrent = playlist.isSameAs(curPlaylist) && playlist.isCurrentIndex(index);
                    }

                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent msgIntent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1599835484_7de006d818.this, audioService.getClass());
                        startService(msgIntent);
                    }
                    handled = true;
                    break;

                // Group 18 resets the row's stored progress to 0, also stopping playback when the
                // row is the current track. The list is redrawn only when something changed, and
                // nothing changes for a non-current row while the cache service is unbound.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist curPlaylist = audioService.getPlaylist();
                        isCurrent = playlist.isSameAs(curPlaylist) && playlist.isCurrentIndex(index);

                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Group 19 deletes the cached file, directly or through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem(index);
                        if (ae != null) {
                            if (audioCacheService != null) {
                                String uri = ae.uri;
                                audioCacheService.removeCachedFile(uri);
                            } else {
                                Intent msgIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", ae.uri);
                                startService(msgIntent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Shows station info for a live stream. The fetch state is cleared at once, and the UI work is
     * posted to the handler: remove the progress dialog, build the title and statistics text, and
     * show dialog 2. A null or StationInfo.empty() argument yields only the item title and an
     * empty statistics section.
     */
    void showTrackInfo(AudioItem item, StationInfo stationInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            final AudioItem ae = item;
            final StationInfo si = stationInfo;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with the shared empty instance.
                    if (si != null && si != StationInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // Example: item Station with song title Tune gives Station, a blank line,
                        // then Tune; an empty song title leaves just Station.
                        trackInfoTitle = si.getSongTitle().length() > 0 ? (ae.title + lineSep + lineSep + si.getSongTitle()) : ae.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = getString(si.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, si.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, si.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, si.bitrate);
                    } else {
                        trackInfoTitle = ae.title;
                        trackInfoShoutcast = "";
                    }

                    // Tag fields do not apply to streams and are cleared so values left from an
                    // earlier track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ae.description;
                    // Reset so the new dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(ae.uri);
                }
            };
            handler.post(r);
        }
    }

    /**
     * Collapsing the action view stops the spinner, and the pending flag is cleared so
     * onCreateOptionsMenu will not restart it.
     */
    private void hideRefreshSpinner() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.collapseActionView(item);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean scheduleAction = true;
        MenuItem item = refreshMenuItem;
        if (item != null) {
            MenuItemCompat.expandActionView(item);
            scheduleAction = false;
        }
        startProgressWhenReady = scheduleAction;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
     * view; for id 3 it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each optional section has a heading, a line and a text view, all shown when its text
            // is non-empty and all hidden otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows the track_has_no_title placeholder.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View separator = trackInfoView.findViewById(R.id.artist_heading);
                View separator2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (separator != null)
                        separator.setVisibility(View.VISIBLE);
                    if (separator2 != null)
                        separator2.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator != null)
                        separator.setVisibility(View.GONE);
                    if (separator2 != null)
                        separator2.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View album_separator = trackInfoView.findViewById(R.id.album_heading);
                View album_separator2 = trackInfoView.findViewById(R.id.album_line);
                TextView album_textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_separator != null)
                        album_separator.setVisibility(View.VISIBLE);
                    if (album_separator2 != null)
                        album_separator2.setVisibility(View.VISIBLE);
                    if (album_textView != null) {
                        album_textView.setText(trackInfoAlbum);
                        album_textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_separator != null)
                        album_separator.setVisibility(View.GONE);
                    if (album_separator2 != null)
                        album_separator2.setVisibility(View.GONE);
                    if (album_textView != null)
                        album_textView.setVisibility(View.GONE);
                }

                View year_separator = trackInfoView.findViewById(R.id.year_heading);
                View year_separator2 = trackInfoView.findViewById(R.id.year_line);
                TextView year_textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_separator != null)
                        year_separator.setVisibility(View.VISIBLE);
                    if (year_separator2 != null)
                        year_separator2.setVisibility(View.VISIBLE);
                    if (year_textView != null) {
                        year_textView.setText(trackInfoYear);
                        year_textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_separator != null)
                        year_separator.setVisibility(View.GONE);
                    if (year_separator2 != null)
                        year_separator2.setVisibility(View.GONE);
                    if (year_textView != null)
                        year_textView.setVisibility(View.GONE);
                }

                View shoutcast_separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_separator2 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_separator != null)
                        shoutcast_separator.setVisibility(View.VISIBLE);
                    if (shoutcast_separator2 != null)
                        shoutcast_separator2.setVisibility(View.VISIBLE);
                    if (shoutcast_textView != null) {
                        shoutcast_textView.setText(trackInfoShoutcast);
                        shoutcast_textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_separator != null)
                        shoutcast_separator.setVisibility(View.GONE);
                    if (shoutcast_separator2 != null)
                        shoutcast_separator2.setVisibility(View.GONE);
                    if (shoutcast_textView != null)
                        shoutcast_textView.setVisibility(View.GONE);
                }

                View descr_separator = trackInfoView.findViewById(R.id.description_heading);
                View descr_separator2 = trackInfoView.findViewById(R.id.description_line);
                TextView descr_textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descr_separator != null)
                        descr_separator.setVisibility(View.VISIBLE);
                    if (descr_separator2 != null)
                        descr_separator2.setVisibility(View.VISIBLE);
                    if (descr_textView != null) {
                        descr_textView.setText(trackInfoDescription);
                        descr_textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new description is laid out;
                        // before layout the ScrollView's content may not be tall enough to reach
                        // the saved offset.
                        final ScrollView a = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (a != null) {
                            a.post(new Runnable() {
                                @Override
                                public void run() {
                                    a.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descr_separator != null)
                        descr_separator.setVisibility(View.GONE);
                    if (descr_separator2 != null)
                        descr_separator2.setVisibility(View.GONE);
                    if (descr_textView != null)
                        descr_textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams fetch station data; other items read tags, from an asset file
            // descriptor or from a remote uri.
            final AudioItem ae = pendingTrackItem;
            if (ae != null) {
                if (ae.type.isLiveStream()) {
                    // Query the station unless this address failed before.
                    if (isDifferentFromLastBad(ae.uri)) {
                        pendingTrackItem = ae;
                        StreamInfoTask task = new StreamInfoTask(new DownloadCallback(this, ae));
                        trackInfoTask = task;
                        task.execute(new String[]{ae.uri});
                        return;
                    }
                    // The uri equals lastBadHtml, so the item is shown without querying the
                    // station.
                    showTrackInfo(ae, StationInfo.empty());
                    return;
                }

                pendingTrackItem = ae;
                // Result handler for tag fetches: clears the fetch state, closes the progress
                // dialog and fills the fields. A null tags object or an empty tag title falls back
                // to the item title, and null tags give empty album, artist and year.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : ae.title;
                        trackInfoAlbum = tags != null ? tags.album : "";
                        trackInfoArtist = tags != null ? tags.artist : "";
                        trackInfoYear = tags != null ? tags.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = ae.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (ae.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = ae.uri;
                        // Assets sit under the playlist folder, or the default folder when there
                        // is no playlist. Example: folder F and uri a.mp3 give F/a.mp3; a null or
                        // empty folder leaves a.mp3.
                        String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599835484_7de006d818/radio_playlist_38";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, for example when it is absent or stored compressed.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(ae, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Neither a live stream nor an asset: tags are fetched from the remote uri.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{ae.uri});
                return;
            }

            // No pending item: the progress dialog is removed, posted so the removal happens after
            // this show call returns.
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

    /**
     * Builds each managed dialog once; later shows reuse it and pass through onPrepareDialog. Id 2
     * is the track info dialog and id 3 the progress spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; the reference is
                // kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so
                                // it is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                AlertDialog dlg = trackInfoBuilder.create();
                dialog = dlg;
                break;

            case 3:
                ProgressDialog spinner = new ProgressDialog(this);
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and discards the managed
                // dialog; with no task running nothing happens.
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = spinner;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keys mirror those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the view, so the restored dialog opens at the same
        // place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
   }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again each time the activity becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed, and the START action and player type
        // extra travel with the bind intent; the result arrives in audioServiceConnection.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Audio service broadcasts: state, now-playing text, position, track change and errors.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Results from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls; this does nothing until the service is bound and this playlist
        // is active.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager owns it and is not already saving or
        // expanding.
        if (playlistExpandable && Shoutcastradio_1599835484_7de006d818_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again; audioService itself is kept
        // until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioReceiver != null) {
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

        // Cached views are dropped so they are looked up again; a null trackTitleView also lets
        // updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears any pending spinner request.
        hideRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-owned playlists are refreshed. EXPANDED status triggers another expansion,
        // and SAVED loads the stored playlist with a one-day max age, 86,400,000 ms as in
        // onCreate.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Shoutcastradio_1599835484_7de006d818_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pending fetch work and the blinker are stopped, and the service reference dropped,
        // before the superclass runs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        titleBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Gives radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: each entry's item id is the row position and its group id picks the
     * action in onContextItemSelected. Example: row 5 with sharing allowed adds group 4, id 5. An
     * invalid position adds no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ae = playlist.getItem(position);
            if (ae == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(ae.title);
                // Track info is offered only when the row has an item.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            // Ringtone needs both the flag and a phone-capable device.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestWriteSettingsPermission opens the system
        // settings screen. The result code is not checked; the permission itself is checked again,
        // and a remembered request resumes, or is dropped when still denied.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                // Play hands the local playlist to the service and sends its play action with the
                // playlist's current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent msgIntent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1599835484_7de006d818.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    msgIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                    msgIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(msgIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getPauseAction(), null, Shoutcastradio_1599835484_7de006d818.this, audioService.getClass());
                    startService(msgIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1599835484_7de006d818.this, audioService.getClass());
                    startService(msgIntent);
                }
                break;

            // While this playlist is the service's, previous and next are forwarded to the
            // service; otherwise only the local cursor moves and the list is redrawn to show it.
            case R.id.prev:
                if (isPlaylistActive()) {
                    Intent msgIntent = new Intent(audioService.getPreviousAction(), null, Shoutcastradio_1599835484_7de006d818.this, audioService.getClass());
                    startService(msgIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistActive()) {
                    Intent msgIntent = new Intent(audioService.getNextAction(), null, Shoutcastradio_1599835484_7de006d818.this, audioService.getClass());
                    startService(msgIntent);
                } else if (playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between sequential and shuffle with a toast; any mode other than SEQUENTIAL
            // counts as on.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,  getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,  getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles repeat through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist
            // it starts from OFF.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,  getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,  getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,  getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Builds share text from the item title, then any album, artist and year in parentheses, then
     * the uri for remote items, all wrapped in the listening_to string. Example: title T, album A,
     * year Y gives T (A, Y); title T with only artist B gives T (B). An untitled item falls back
     * to its uri, and a null item to an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String savedTitle = item.title;
            if (savedTitle != null && savedTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // Despite the variable name, this third field is the item's year.
                String albumArtist = item.year;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbumArtist = albumArtist != null && albumArtist.length() > 0;

                if (gotAlbum || gotArtist || gotAlbumArtist) {
                    savedTitle += " (";
                    if (gotAlbum) {
                        savedTitle += album;
                        if (gotArtist) {
                            savedTitle += ", " + artist;
                        }
                        if (gotAlbumArtist) {
                            savedTitle += ", " + albumArtist;
                        }
                    } else if (gotArtist) {
                        savedTitle += artist;
                        if (gotAlbumArtist) {
                            savedTitle += ", " + albumArtist;
                        }
                    } else if (gotAlbumArtist) {
                        savedTitle += albumArtist;
                    }
                    savedTitle += ")";
                }

                if (item.isRemote()) {
                    if (savedTitle.length() > 0) {
                        savedTitle += " ";
                    }
                    savedTitle += item.uri;
                }
                trackTitle = savedTitle;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Remembers the request, then needs WRITE_EXTERNAL_STORAGE. When granted, the sound is set at
     * once and the request cleared. Otherwise either a rationale dialog comes first or the system
     * request is made directly; the request code equals the sound type so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the remembered code rather than the parameter, since the
                                // dialog answer arrives later.
                                ActivityCompat.requestPermissions(Shoutcastradio_1599835484_7de006d818.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String explanation = getString(R.string.file_save_permission_request);
                showConfirmDialog(explanation, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RINGTONE_REQUEST_INT:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_INT:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_INT:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules ringtones out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Storage counts only in the MEDIA_MOUNTED state, so a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and for ringtones a phone device, each failure showing its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneOfType(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ae = null;
                if (playlist.isValidIndex(index)) {
                    ae = playlist.getItem(index);
                }
                if (ae != null) {
                    if (ae.type.isLiveStream()) {
                        String typeString = getRingtoneTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", ae);
                            intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getRingtoneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, separate from the per-activity file
     * used by saveListState.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Refreshes the controls from the service, only while bound and this playlist is the
     * service's. The title is rewritten only when trackTitleView is null, which onStop and
     * playTrack arrange. A position of -1 shows 0:00, and progressUpdater is scheduled one second
     * later while playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null) {
            boolean isActive = isPlaylistActive();
            if (isActive) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int curPos = audioService.getPosition();
                    String curPosString = curPos != -1 ? TimeFormatter.format(curPos) : "0:00";
                    setCurrentTimeText(curPosString);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
        }
    }

    /**
     * The manager takes the playlist from its static current slot, so the slot is set before the
     * SAVE intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599835484_7de006d818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835484_7de006d818_playlist.json");
        Shoutcastradio_1599835484_7de006d818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The parameter is sent as the maximum age of the stored playlist. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long delayInMillis) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599835484_7de006d818_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835484_7de006d818_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", delayInMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist built from an expander that has only folder, modes and id
     * set, then sends the four resource array ids and asks for a save after expanding. The answer
     * is PLAYLIST_EXPANDED, or an ERROR broadcast whose ERROR_EXPANDING status stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599835484_7de006d818_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599835484_7de006d818/radio_playlist_38";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Shoutcastradio_1599835484_7de006d818_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599835484_7de006d818_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599835484_7de006d818_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599835484_7de006d818_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599835484_7de006d818_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599835484_7de006d818_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, in the activity's own preferences; commit writes synchronously
     * before returning.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences sharedPref = getPreferences(0);
            if (sharedPref != null) {
                SharedPreferences.Editor ed = sharedPref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", idx);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, defaulting to 0.
     */
    private void restoreListIndex() {
        SharedPreferences sharedPref = getPreferences(0);
        if (sharedPref != null) {
            int idx = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
    }

    /**
     * A saved mode wins; otherwise the local playlist's mode, then the service's, then SEQUENTIAL.
     * The stored string must be a ShuffleMode constant name, as setShuffleMode writes it, since
     * valueOf throws for any other.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getSettingsPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object, then persists it for getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences sharedPref = getSettingsPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor ed = sharedPref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the mode on the service and the local playlist and stores its name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPref = getSettingsPreferences();
        if (sharedPref != null) {
            SharedPreferences.Editor ed = sharedPref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing toasts.
     */
    private Toast toast = null;

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * True only when bound and the local playlist isSameAs the service's; playback broadcasts,
     * control refreshes and previous/next forwarding depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist later, then restores the scroll. With the service bound, a pending autoPlayTrack or
     * playlistNeedsRefresh may start playback and is then cleared.
     */
    private void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599835484_7de006d818));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                // && binds tighter than ||: play when the service is stopped, or paused on a
                // different playlist. Example: paused on this same playlist does nothing, while
                // stopped plays whatever the service held.
                if (audioService.isStopped() || audioService.isPaused() && isSamePlaylist == false) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so a later call does not start the track.
                autoPlayTrack = -1;
                playlistNeedsRefresh = false;
            } else if (playlistNeedsRefresh) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || audioService.isPaused() && isSamePlaylist == false) {
                    playTrack(0);
                }
                playlistNeedsRefresh = false;
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is still there.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                // When the service still holds a playlist that matches the old local one, the new
                // list is taken as is; otherwise it is adopted only if it isSameAs the service's,
                // and any other playlist leaves the service untouched.
                if (!p.matches(playlist)) {
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if the item at it in the new list is the
                    // item the service reports as current.
                    int index = p.getCurrentIndex();
                    // Example: the service reports index 4 but the new list has another item
                    // there; the current item is searched by identity, then by uri, and if found
                    // at 7 the new cursor becomes 7. Not found leaves -1, and the cursor is not
                    // set.
                    if (index == -1 || AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                        AudioItem ae = audioService.getCurrentItem();
                        if (ae != null) {
                            index = newPlaylist.indexOf(ae);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(ae.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list shows the same state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and this playlist is
     * active.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null track counts as not different, so no query is made for it.
     */
    private boolean isDifferentFromLastBad(String track) {
        boolean different = false;
        if (track != null && !track.equals(lastBadHtml)) {
            different = true;
        }
        return different;
    }

    /**
     * Views cached on first lookup; onStop nulls the seek bar and title so they are looked up
     * again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate fills it; picks the label for the fallback share text.
     */
    int stationId = -1;

    /**
     * Sound request remembered across the permission and settings detours, where -1 means none;
     * cleared after each answer or success.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * WRITE_SETTINGS is checked at runtime only from API 23; below that it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the request and asks in a dialog. OK opens the system write-settings screen for
     * this package with request code 50, handled in onActivityResult; cancel, back or any other
     * answer drops the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String explanation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(explanation, clickListener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 are the sound types sent by setSoundWithPermission. An empty or denied
     * result sets nothing, and the remembered request is cleared in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_INT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_INT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_INT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Looks up the time view once and caches it.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * labelVisible flips on each tick, so the current-time label alternates between visible and
     * invisible while the blinker runs. It runs while paused and is stopped, with the label made
     * visible again, on Preparing, Stopped and Playing.
     */
    private boolean labelVisible = false;
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = labelVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Also records the text in statusText, which is saved with the instance state and restored in
     * onCreate.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Moves the local cursor first, even without a service. Playback starts only when the adapter
     * has an item at the index and the service is bound; the service then gets the playlist, a
     * play intent with the index, and auto-start off.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent msgIntent = new Intent(audioService.getPlayAction(), null, Shoutcastradio_1599835484_7de006d818.this, audioService.getClass());
            msgIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            startService(msgIntent);

            // Nulling the cached title view makes updateNowPlayingUi write the new title.
            trackTitleView = null;

            // If the binding has dropped, the play intent is reused to bind again; otherwise the
            // controls refresh now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(msgIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * These values serve at once as context-menu group ids 1 to 3, pending request codes and
     * permission request codes, so the three uses must stay equal.
     */
    private static final int RINGTONE_REQUEST_INT = 1;
    private static final int NOTIFICATION_REQUEST_INT = 2;
    private static final int ALARM_REQUEST_INT = 3;
    /**
     * Last title shown on screen, saved and restored with the instance state and compared with
     * no_track in the receivers.
     */
    private String statusText;
    private int toolbarColor;
    private int secondaryColor = 0xdfffffff;

    /**
     * Reconciles the cache entry of each playlist item with the files on disk and with playback,
     * off the main thread. activity must be set before execute, as every field read here belongs
     * to it. The result is true when any entry changed, which makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1599835484_7de006d818 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean pinging = false;
            AudioItem currentItem = null;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Caching disabled makes each file count as absent, so pins are dropped and
                // downloaded entries reset.
                boolean keepCachedCopies = CacheSettings.isCacheEnabled();
                boolean downloadNewTracks = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With this playlist active, the service's current item marks the playing
                    // track; otherwise AudioItem.empty() stands in and matches no row.
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isActivePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        // Cancellation is checked once per item, so a cancel from onStop ends the
                        // loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ae = activity.playlist.getItem(i);
                        if (ae != null) {
                            String uri = ae.uri;
                            boolean isCurrentTrack = ae.isSameAs(currentItem);

                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean fileExists;
                                String path;
                                // Pinned entries whose file is absent are unpinned.
                                if (cacheItem.pinned) {
                                    fileExists = false;
                                    if (keepCachedCopies && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        fileExists = new File(path).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        pinging = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (keepCachedCopies && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        fileExists = new File(path).exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    pinging = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued non-live tracks start downloading when auto-download is
                                // on; entries marked playing or streaming that are not the current
                                // track are marked STOPPED.
                                if (downloadNewTracks && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (ae.isDownloadable()) {
                                        if (!ae.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(ae.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isActivePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        pinging = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; when stopped it is left alone and
                            // does not count as a change.
                            if (isActivePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                pinging = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ae = activity.playlist.getItem(i);
                        if (ae != null) {
                            String uri = ae.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean fileExists;
                                String path;
                                if (cacheItem.pinned) {
                                    fileExists = false;
                                    if (keepCachedCopies && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        fileExists = new File(path).exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        pinging = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;
                                    if (keepCachedCopies && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        fileExists = new File(path).exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    pinging = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return pinging;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation, when nothing changed, or without a list.
            Boolean anChanged = (Boolean)result;
            if (isCancelled() || anChanged == false || activity.recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists produced by the playlist manager and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoExpand = true;
                // autoExpand is false when unbound, or when the service holds a playlist other
                // than the old local one; a service with no playlist keeps it true. Example: the
                // service holding another screen's list gives false, so that list is not replaced
                // here.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoExpand = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1599835484_7de006d818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list gets repeat off and the saved shuffle mode before being synced,
                    // attached and saved back.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerView();
                    // The loaded list is saved again through the manager right away.
                    savePlaylist();

                    if (autoExpand) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // A paused active playlist restarts the blinking time label.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable stored playlist, so it is built from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoExpand = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoExpand = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Shoutcastradio_1599835484_7de006d818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same steps as the loaded case but without a save, since expandPlaylist asked
                    // the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    setupRecyclerView();

                    if (autoExpand) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion has finished, so the spinner stops even when no playlist came back.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835484_7de006d818.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to the controls, ignoring each of them while this playlist
     * is not the service's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean handleIt = isPlaylistActive();
            if (!handleIt) {
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on anything
                // else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the position.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets position and buttons and stops blinking; the title is cleared
                    // unless it is the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                // The position moves the seek bar when one is cached, and the time text updates
                // either way; a missing extra reads as 0.
                if (seekBar != null) {
                    int curPos = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curPos);
                    String curPosString = TimeFormatter.format(curPos);
                    setCurrentTimeText(curPosString);
                } else {
                    int curTime = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    String curPosString = TimeFormatter.format(curTime);
                    setCurrentTimeText(curPosString);
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped a real title is
                // blanked, unless the screen already shows no_track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    // Errors replace the title text.
                    setTrackTitle(errorString);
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
     * Connects the audio service and reconciles playlists: when the service holds a non-empty
     * playlist that isSameAs the local one, the screen adopts the service's instance so both share
     * index and state; otherwise the local playlist goes to the service. A pending autoPlayTrack
     * or refresh then starts playback, without the stopped or paused test used in
     * setupRecyclerView.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder's serviceRef is read with get(); a null result leaves audioService null,
            // and the checks below then skip the playlist work.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            Playlist pls;

            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                pls = audioService.getPlaylist();
                if (pls != null && pls.size() != 0) {
                    boolean updatePlaylist = playlist.isSameAs(pls);
                    if (updatePlaylist) {
                        playlist = pls;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pls);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistNeedsRefresh = false;
                } else {
                    if (playlistNeedsRefresh) {
                        playTrack(0);
                        playlistNeedsRefresh = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, sets its current data file, then loads and merges this screen's
     * cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599835484_7de006d818_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Refreshes the position every 1000 ms by reposting itself while the service reports playing,
     * so the loop ends on its own once playback stops. A position of -1 shows 0:00. It posts on
     * the seek bar when one is cached, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                String curPosString;

                if (seekBar != null) {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        curPosString = TimeFormatter.format(curPos);
                    } else {
                        seekBar.setProgress(curPos);
                        curPosString = "0:00";
                    }
                    setCurrentTimeText(curPosString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int curPos = audioService.getPosition();
                    if (curPos != -1) {
                        curPosString = TimeFormatter.format(curPos);
                    } else {
                        curPosString = "0:00";
                    }
                    setCurrentTimeText(curPosString);

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
