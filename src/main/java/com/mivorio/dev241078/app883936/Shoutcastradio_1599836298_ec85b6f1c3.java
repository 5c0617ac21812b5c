/*
 * Runs a station-list screen: it builds or loads a Playlist, shows it through a PlaylistAdapter in
 * a RecyclerView, and drives playback by sending intents to AudioService, which it also binds to
 * for direct queries. Updates come back as local broadcasts: AudioServiceReceiver turns them into
 * title, time and button changes, and PlaylistManagerReceiver swaps in a newly loaded list and
 * syncs it with the service. Row context menus run permission steps before starting
 * SetRingtoneService, share or cache tracks, and fetch track details in background tasks for a
 * dialog. onStart binds and registers receivers, onStop saves, unbinds and unregisters them, and
 * the pending and trackInfo fields carry work across dialogs and recreation.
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
 * Acts as its own click listener for the play, pause and stop buttons and as both PlaylistAdapter
 * listeners. refreshAdapter passes this instance to the adapter in each of those roles, so row
 * taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Shoutcastradio_1599836298_ec85b6f1c3 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1 as an unset marker. onCreate fills it from ColorUtils.getDefaultColor only
     * while it is still -1, and both share paths pass it to ColorUtils.getLabel for their fallback
     * text.
     */
    int appNameResId = -1;
    /**
     * Set in onCreate. onStart registers all three receivers on it and onStop unregisters them, so
     * they only hear broadcasts sent inside this app process and only while the screen is started.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With showShareAction set, the share item is pinned to the toolbar with its own icon;
        // otherwise it is removed from this menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefresh is set. Its reference is kept so
        // startRefreshSpinner and stopRefreshSpinner can expand and collapse its action view, and
        // a spinner requested before the menu existed (progressPending) is started now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            // Clearing the reference makes later spinner calls skip the menu and only update
            // progressPending.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1599836298_ec85b6f1c3_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes come from setAudioWithPermission, which uses the ringtone type 1, 2 or 3
        // as the code. Only a grant of the first permission goes on, using the index stored in
        // pendingTrackIndex; any other code goes to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared on every outcome, including denial and foreign codes, so
        // a later result cannot reuse a stale track index.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code requestWriteSettingsPermission uses for the system write-settings screen.
        // resultCode is not read; the permission is checked again with canWriteSettings, and on
        // success the saved type and index go on to the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds share text for one item: the title, then whichever of artist, album and year are
     * present in parentheses, joined by commas, then the URI for remote items. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". An item with no title uses
     * its URI alone.
     */
    private String getNowPlayingText(AudioItem trackItem) {
        String trackTitle = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays bare. The first detail present opens the list and later ones get a comma
                // prefix.
                if (hasArtist || hasAlbum || hasYear) {
                    String detailText = "";
                    detailText += title + " (";
                    if (hasArtist) {
                        detailText += artist;
                        if (hasAlbum) {
                            detailText += ", " + album;
                        }
                        if (hasYear) {
                            detailText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detailText += album;
                        if (hasYear) {
                            detailText += ", " + year;
                        }
                    } else if (hasYear) {
                        detailText += year;
                    }
                    detailText += ")";
                    title = detailText;
                }

                // Remote items also carry their URI after a space, so the shared text names the
                // stream address.
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
                trackTitle = title;
            } else {
                String resourceUri = trackItem.uri;
                if (resourceUri != null && resourceUri.length() > 0) {
                    trackTitle = trackItem.uri;
                }
            }
        }
        // The result always goes through the listening_to format string, even when trackTitle is
        // empty or the item is null.
        return getString(R.string.listening_to, trackTitle);
    }
    /**
     * Handles AudioService broadcasts registered in onStart and brings the title, time display,
     * seek bar and play or pause buttons in line with the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about some other playlist are ignored, so playback started from another
            // screen cannot change this screen's controls.
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; Enum.valueOf throws if the extra is missing
                // or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // Preparing: show the service's now-playing text, switch to the pause button,
                    // end any pause blinking with the time visible, and reset both progress
                    // displays to zero.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayButtons(true);
                        if (blinkHandler != null && Shoutcastradio_1599836298_ec85b6f1c3.this.currentTimeView != null) {
                            blinkHandler.stop();
                            Shoutcastradio_1599836298_ec85b6f1c3.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: onStop may have dropped the seek bar, so it is looked up again
                    // before the reset. The title is blanked unless it already shows the no_track
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkHandler != null && Shoutcastradio_1599836298_ec85b6f1c3.this.currentTimeView != null) {
                            blinkHandler.stop();
                            Shoutcastradio_1599836298_ec85b6f1c3.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: updateNowPlaying refreshes the time and starts the one-second
                    // progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkHandler != null && Shoutcastradio_1599836298_ec85b6f1c3.this.currentTimeView != null) {
                            blinkHandler.stop();
                            Shoutcastradio_1599836298_ec85b6f1c3.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: the time display blinks until another state stops the BlinkTimer.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, because row contents can depend on playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if (Shoutcastradio_1599836298_ec85b6f1c3.this.seekBar != null) {
                    int msec = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    Shoutcastradio_1599836298_ec85b6f1c3.this.seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    int msec = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track. When the service is stopped and the title
                // does not already read no_track, the text is blanked instead, as in the Stopped
                // case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                // Of the remaining actions only ERROR changes anything: a non-null error message
                // replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Looks up the time view once and caches it; if the layout has no time_current view the call
     * does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Plays the row at pos. The playlist's current index is set first so the adapter and the
     * service see the same selection. Playback starts only when the adapter returns an item and
     * the service is bound.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (playlistAdapter != null) {
            trackItem = playlistAdapter.getItem(pos);
        }

        // The service gets this playlist and the fixed player type before the play intent, so the
        // index in TRACK_INDEX refers to this list.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", pos);

            startService(audioServiceIntent);
            // Dropping the cached title view makes updateNowPlaying write the title again, because
            // it writes the title only when trackTitleView is null.
            Shoutcastradio_1599836298_ec85b6f1c3.this.trackTitleView = null;

            // Without a bound service the same intent is also bound, and onServiceConnected then
            // calls updateNowPlaying; otherwise the display is refreshed now.
            if (!audioBound) {
                bindRequested = true;
                bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }
    /**
     * Stores the text in statusText even when the view is missing. onSaveInstanceState saves that
     * copy, and AudioServiceReceiver compares it with no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * A swatch of -1 leaves the controls background alone. The text colour is always forwarded,
     * and -1 there means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }
    private void applyToolbarColor(int toolbarColor) {
        // With -1, the primary colour comes from the toolbar_theme attribute. If that attribute
        // resolves to 0, primaryColor keeps its current value, which starts as 0xDFFFFFFF.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        // The primary colour tints the play, pause and stop icons and the title and time text;
        // views missing from the layout are skipped.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Default ARGB values for the control colours, used until applyToolbarColor replaces them.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTrackTitle; restored in onCreate under the key StatusText.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
     * bind completes, and nearly every playback action checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioBound is true from onServiceConnected until unbinding. bindRequested stops onStart from
     * binding again while a bind is still pending, and onStop resets both.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * When true, the first refresh after the bind plays row 0; onCreate sets it false.
     */
    private boolean pendingAutoPlay;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    private boolean retainingConfig;
    private boolean progressPending;
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * The list shown on screen. PlaylistManagerReceiver replaces it, and onServiceConnected swaps
     * in the service's own instance when isSameAs matches the two.
     */
    private Playlist playlist;
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose station lookup returned nothing; track-info requests for
     * that URI skip the lookup. It is volatile so a write made inside the lookup callback is
     * visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * A ringtone request held while permission dialogs or the settings screen are open; -1 in
     * either field means none is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These flags gate both the context-menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private int swatchColor;
    /**
     * Row index from the AutoPlayTrack extra on a fresh start, or -1 for none. onServiceConnected
     * or refreshAdapter consumes it once.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * While playback is paused, each tick toggles the time view between visible and invisible.
     * Preparing, Playing and Stopped stop the timer and force the view visible.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time and the next tick
                // shows it.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Asks PlaylistManager to write the current list to the playlist JSON file. The list is handed
     * over through the static setCurrentPlaylist before the service starts, not inside the intent.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836298_ec85b6f1c3_playlist.json");
        Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }
    /**
     * Created when the activity is constructed, so it posts to the main thread; the track-info
     * callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time once, and reposts itself after 1000 ms only while the service
     * reports playing. Pausing or stopping ends the chain, so updateNowPlaying has to start it
     * again. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Scrolls to the row index saved under listIndex in this activity's private preferences, or to
     * row 0 by default.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Saves the first fully visible row, or 0 when there is none (RecyclerView.NO_POSITION), plus
     * the playlist's playback state name and current index. commit writes synchronously, so the
     * values are stored before the caller continues.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Preferences file shared by name and separate from the per-activity preferences; it holds the
     * PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be a
     * different object, then saves it so getShuffleMode returns it next time. A null or empty
     * message shows no toast, and the options-menu entries use that to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // Order of precedence: the saved value, then this playlist's mode, then the service's,
        // then SEQUENTIAL. A saved name that matches no constant makes valueOf throw.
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
     * Sets the mode on the service, on this playlist and in preferences. As with shuffle, only a
     * non-empty message shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Reuses one Toast, created with empty text on first use, so rapid taps replace the message
     * instead of stacking new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * True only when the service is bound, a playlist exists and Playlist.isSameAs matches it with
     * the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for type 1, that the device has phone service. The first
     * failed check shows a toast and returns. Otherwise SetRingtoneService gets the item, the
     * folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem == null) {
                    Toast.makeText(Shoutcastradio_1599836298_ec85b6f1c3.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(Shoutcastradio_1599836298_ec85b6f1c3.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only type 1 needs phone service, so a device reporting PHONE_TYPE_NONE can still
                // set notification and alarm sounds.
                if (!hasPhoneService() && ringtoneType == 1) {
                    Toast.makeText(Shoutcastradio_1599836298_ec85b6f1c3.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(Shoutcastradio_1599836298_ec85b6f1c3.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", trackItem);
                intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(Shoutcastradio_1599836298_ec85b6f1c3.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Below Android M the write-settings permission is granted at install time, so no check is
     * needed; from M on, Settings.System.canWrite reports it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }
    /**
     * Second step of the ringtone chain, run once settings are writable. The type and index are
     * stored first because the permission answer arrives later in onRequestPermissionsResult,
     * where the request code (the type 1, 2 or 3) selects the sound type.
     */
    private void setAudioWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains first and its OK button
            // sends the request. Cancel, back or any other button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Shoutcastradio_1599836298_ec85b6f1c3.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the permission is requested directly with the
                // ringtone type as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Request codes 1-3 map to ringtone types 1, 2 and 4
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;

                case 2:
                    setRingtone(trackIndex, 2);
                    break;

                case 3:
                    setRingtone(trackIndex, 4);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * First step when settings are not writable: a dialog explains, then OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult handles that
     * code by moving on to setAudioWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        Shoutcastradio_1599836298_ec85b6f1c3.this.startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    /**
     * One click listener serves both buttons, so each listener passed in must switch on which; the
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * True when TelephonyManager is unavailable and false only when it reports PHONE_TYPE_NONE.
     * For example, a device without telephony reports NONE and loses the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }
    /**
     * Maps sound types 1, 2 and 4 to display names. Any other value, including 3, throws, so
     * callers must pass the already mapped type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }
    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * onCreateItemContextMenu stores the track index as each item's id and the action as its
     * group, so the index comes from getItemId and the action from getGroupId. Handled groups
     * return true; unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm entries start the permission chain at the
            // write-settings step unless settings are already writable. Alarm passes 3 so that
            // request codes stay in the range 1 to 3.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share sends the item's now-playing text as text/plain, falling back to the app-label
            // text if it is empty. A missing item or playlist shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(trackIndex);
                        if (itemToShare != null) {
                            String trackTitle = getNowPlayingText(itemToShare);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(Shoutcastradio_1599836298_ec85b6f1c3.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1599836298_ec85b6f1c3.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info remembers the item and shows the progress dialog; onPrepareDialog for id
            // 3 then starts the lookup for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play, for downloadable items that are not live streams. The play
            // intent carries the index, the player type, the playlist id, the manager prefix, an
            // optional title and a PendingIntent that loads the playlist file. It is wrapped in
            // its own PendingIntent and handed to the cache service with the download request.
            case 11: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Fresh codes from RequestCodes.next keep the two PendingIntents distinct.
                        // With the same code, PendingIntents whose intents differ only in extras
                        // would be matched to an existing one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = trackItem.title;
                        Intent audioServiceIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                        audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", trackTitle);
                        }

                        Intent playListManagerIntent = Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.buildLoadIntent(this, "Shoutcastradio_1599836298_ec85b6f1c3_playlist.json");
                        audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playListManagerIntent, 0));

                        PendingIntent startPlayerIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                        if (startPlayerIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes by a DOWNLOAD intent with AUTOPLAY set to true.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, startPlayerIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", startPlayerIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: same eligibility as above, with AUTOPLAY false on the intent path.
            case 12: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent audioCacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            audioCacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", trackItem.uri);
                            audioCacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(audioCacheIntent);
                        } else {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancel is sent only through a bound cache service; with none bound nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is the service's current track in this same
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resets the row's stored cache progress to 0. If the row is the one playing here,
            // playback is stopped first; otherwise the reset needs a bound cache service. The rows
            // are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isSelectedTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean refresh = false;
                    if (isSelectedTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file through the bound cache service, or by a DELETE intent when
            // none is bound.
            case 19: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent clearIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", trackItem.uri);
                            startService(clearIntent);
                        } else {
                            audioCacheService.removeCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Builds a row's menu with the action as group id and the track index as item id. An invalid
     * index or a missing playlist leaves the menu empty, and the ringtone entry also needs phone
     * service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        AudioItem trackItem = playlist.getItem(trackIndex);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, trackIndex, android.view.Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, trackIndex, android.view.Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, trackIndex, android.view.Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, trackIndex, android.view.Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, trackIndex, android.view.Menu.NONE, R.string.audio_context_menu_share);
        }
    }
    /**
     * Handles the control buttons. Play needs a bound service and starts the playlist's current
     * index, or 0 without a playlist; pause and stop also need the service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                    audioServiceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(audioServiceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode
                // that getShuffleMode returns.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this
                // playlist's mode and treating a missing playlist as OFF.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Item whose details are being fetched. A non-null value also marks a fetch in progress and is
     * saved as GettingTrackInfo; the callbacks treat null as cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Content for the track-info dialog (id 2). It is saved and restored across recreation
     * together with the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown while
     * details load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing clears showingTrackInfo so the dialog is not restored
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running task and clears the
                        // pending item, which the callbacks read as cancelled. removeDialog makes
                        // the next showDialog(3) build a fresh dialog and run onPrepareDialog
                        // again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog only while showingTrackInfo is set, which callers do before
                // showDialog(2). An empty title shows track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                {
                    // Each optional section shows its heading, divider line and text only when the
                    // value is non-empty, and hides all three otherwise. Artist, album, year,
                    // station data and description all follow this pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                {
                    final View heading = trackInfoView.findViewById(R.id.description_heading);
                    final View line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the new text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the lookup for pendingTrackItem. A live stream uses StreamInfoTask unless its
            // URI is the last one that failed, in which case it goes straight to empty station
            // info. Local assets use AssetInfoTask and anything else uses RemoteInfoTask; each
            // task is stored in pendingTask before returning.
            case 3: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                                // A failed lookup ends in onStationInfo with null, which records the URI.
                                @Override
                                public void onError(String streamUrl, int code) {
                                }

                                @Override
                                public void onStationInfo(StationInfo streamInfo) {
                                    // Any answer clears the failed-URI marker. A null answer sets
                                    // it to this URI, so the next request for the same stream
                                    // skips the lookup, and the dialog still opens with empty
                                    // station info.
                                    lastBadHtml = null;
                                    if (pendingTrackItem != null) {
                                        if (streamInfo != null) {
                                            showTrackInfo(trackItem, streamInfo);
                                        } else {
                                            lastBadHtml = pendingTrackItem.uri;
                                            if (handler != null) {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(3);
                                                        showTrackInfo(trackItem, StationInfo.empty());
                                                    }
                                                });
                                            }
                                        }
                                    } else {
                                        // With no pending item the user cancelled meanwhile, so
                                        // only the progress dialog is removed.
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
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, StationInfo.empty());
                        return;
                    }
                    pendingTrackItem = trackItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            // Tags that cannot be read take the error path.
                            if (tags == null) {
                                onError();
                                return;
                            }
                            // Cancelled while loading: the progress dialog is closed and no
                            // details are shown.
                            if (pendingTrackItem == null) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                                return;
                            }
                            // The pending state is cleared before posting, and all dialog work
                            // runs on the main thread through handler.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Read tags take precedence, and an empty tag title falls
                                        // back to the item title. The station data is blank and
                                        // the description comes from the item. showingTrackInfo is
                                        // set before showDialog(2) because onPrepareDialog fills
                                        // nothing without it.
                                        trackInfoTitle = tags.title != null && tags.title.length() > 0 ? tags.title : trackItem.title;
                                        trackInfoArtist = tags.artist;
                                        trackInfoAlbum = tags.album;
                                        trackInfoYear = tags.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        private void onError() {
                            showTrackInfo(trackItem, StationInfo.empty());
                        }
                    };
                    // The asset path joins the playlist folder, or a fixed folder when there is no
                    // playlist, to the item URI with a slash; a null or empty folder leaves the
                    // URI alone. Example: folder "f" and URI "a.mp3" open "f/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String assetName = trackItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : "Shoutcastradio_1599836298_ec85b6f1c3/radio_playlist_46";
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(trackItem, StationInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    pendingTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // No pending item: only the progress dialog is closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Shows the dialog from station info. Pending state is cleared at once; the rest runs on the
     * main thread and removes the progress dialog first.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Anything other than null or the instance StationInfo.empty() returns counts
                    // as real data. A song title is added after two line separators, giving the
                    // item title, a blank line, then the song. The station block lists online
                    // state, current and unique listeners, peak, maximum and bitrate, one per
                    // line.
                    if (info != null && info != StationInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Station info has no tag fields, so artist, album and year are blanked and
                    // their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * True for a non-null URI that differs from the last failed one. A null URI never counts as
     * new, so it skips the lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * When the bind completes, the screen keeps the service and refreshes the display, blinking if
     * playback is paused on this list. It then reconciles the two playlists and runs any pending
     * autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            updateNowPlaying();
            if (audioService != null && Shoutcastradio_1599836298_ec85b6f1c3.this.isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service holds a non-empty list that matches this one, its instance
                // replaces this screen's, keeping its current index and state, and the adapter
                // switches to it. A non-empty list that does not match is left alone. If the
                // service has no list or an empty one, it gets this screen's list.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit autoplay row takes precedence over pendingAutoPlay, which plays row
                // 0; both are consumed here so they run once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName component) {
            audioBound = false;
        }
    };
    /**
     * When the cache service connects, it is told its current cache file and merges in this
     * screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1599836298_ec85b6f1c3_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        // retainingConfig is set in onRetainCustomNonConfigurationInstance and reset here.
        retainingConfig = false;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Refreshes the title, time and buttons from the service, only when it plays this playlist.
     * The title is written only if trackTitleView is null, as after playTrack or onStop drops it.
     * The one-second progress loop starts only while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }
    /**
     * The pause button shows only while the service plays this playlist; playback of another list
     * counts as not playing here. Buttons are looked up and cached on first use, and the stop
     * button is never toggled.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying) {
            isPlaying = isPlayingCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * The order of set-up matters: the views and list come first, then the saved state, then the
     * playlist, since refreshAdapter needs the RecyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599836298_ec85b6f1c3_activity_title);

        // Replaces the controls stub with the radio_controls layout. An inflated id of -1
        // (View.NO_ID) lets the inflated root keep its own id.
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            musicControlStub.setInflatedId(-1);
            View inflatedControls = musicControlStub.inflate();
            if (inflatedControls == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout for them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ColorUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo;
        // Restores the dialog content and flags. A pending info fetch counts as restoring the
        // dialog, which makes a playlist load pass a maximum age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When PlaylistManager is idle, an expandable playlist is loaded through it and gets the
        // refresh entry, while a fixed one is built here from the resource arrays and shown at
        // once. When it is busy, the flags are set only on a fresh start, the spinner shows during
        // expansion, and the result arrives through PlaylistManagerReceiver.
        if (!Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_types, R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours, passed as the maximum age; 0 is passed while the
                // track-info dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Shoutcastradio_1599836298_ec85b6f1c3/radio_playlist_46";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_files,
                        R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_titles,
                        R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_descriptions,
                        R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_types, R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_files);
                needRefresh = playlistExpandable;
            }

            if (Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours are applied before any toolbar swatch arrives.
        applyToolbarColor(-1);
    }
    /**
     * Binds the service once per start with a START intent, registers the receivers that onStop
     * removed, and refreshes the display. The null checks keep a receiver from being registered
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * The keys written here must match those read in onCreate. The dialog's scroll offset is read
     * from its view only while it is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Coming back to the screen re-checks an expandable playlist. An EXPANDED status starts a new
     * expansion, a SAVED status reloads the file with a 24-hour maximum age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Share prefers the service's now-playing text unless it is the no_track text, and adds the
     * URI of a remote current item. Without a current service track it uses this playlist's
     * current item, and as a last resort the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem trackItem = playlist.getCurrentItem();
                            nowPlayingText = getNowPlayingText(trackItem);
                        }
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            // Refresh saves the scroll position first so refreshAdapter can restore it once the
            // new list arrives.
            case R.id.refresh:
                saveScrollPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so the item also reaches the superclass.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the scroll position and, once a service is bound, runs any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(Shoutcastradio_1599836298_ec85b6f1c3.this, Shoutcastradio_1599836298_ec85b6f1c3.this, Shoutcastradio_1599836298_ec85b6f1c3.this,
                    playlist, R.layout.audio_list_row_shoutcastradio_1599836298_ec85b6f1c3);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            playlistAdapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    // Autoplay starts only when the service is stopped, or paused on a different
                    // playlist. Example: paused on this list keeps the pause, while paused on
                    // another list starts the row. autoPlayTrack is consumed either way.
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so the method returns without touching pendingAutoPlay.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }
    // Hands the freshly loaded playlist to the service, keeping its current track position
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // The index carry-over runs only when the service's list does not match this
                // activity's list. Callers assign playlist to the new list before calling, so in
                // practice the service's list is compared with newPlaylist itself.
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points, in the new list, at the
                    // item the service reports as current. Otherwise the item is searched for in
                    // the new list, first as an item and then by URI. Example: if the service's
                    // index is -1 but its current item sits at position 5 of the new list, 5
                    // becomes the new list's current index.
                    int audioServiceIndex = audioPlaylist.getCurrentIndex();
                    if (audioServiceIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(audioServiceIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            audioServiceIndex = newPlaylist.indexOf(trackItem);
                            if (audioServiceIndex == -1) {
                                audioServiceIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            audioServiceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioServiceIndex)) {
                        newPlaylist.setCurrentIndex(audioServiceIndex);
                    }
                }
                // Whenever the service has a list, its playback state is copied to the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service then gets the new list and the fixed player type.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Saves an expandable playlist unless PlaylistManager is already saving or expanding. It then
     * cancels cache syncing, unbinds, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested lets the next onStart bind again.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }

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

        // The cached title and seek bar views are dropped, so updateNowPlaying writes the title
        // again after a restart and the Stopped case looks up the seek bar again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onDestroy() {
        // The running info task is cancelled and the pending item cleared so that no callback
        // shows dialogs for a destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        blinkHandler.stop();
        audioService = null;

        super.onDestroy();
    }
    /**
     * Receives PlaylistManager results and swaps the loaded or expanded list into this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is synced only when it exists
                // and holds either no list or the same list as the old one.
                boolean syncWithService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncWithService = false;
                }

                // Loaded lists always start with repeat OFF and the effective shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    // A loaded list is saved back at once through savePlaylist.
                    savePlaylist();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resources
                // instead.
                refreshPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the loaded path but does not save here, since the expand
                // request asked for saving afterwards, and it always stops the spinner.
                boolean syncWithService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncWithService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name, and only ERROR_EXPANDING changes the UI by
                // stopping the spinner. A name that matches no constant makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Asks PlaylistManager to load the JSON playlist file, with a maximum age in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836298_ec85b6f1c3_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    /**
     * Seeds PlaylistManager with an expander-built list carrying the folder, source, modes and id.
     * It then asks the manager to expand from the resource arrays and save afterwards, and shows
     * the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836298_ec85b6f1c3.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Shoutcastradio_1599836298_ec85b6f1c3/radio_playlist_46";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = getClass().getName();

        Shoutcastradio_1599836298_ec85b6f1c3_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599836298_ec85b6f1c3_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Shoutcastradio_1599836298_ec85b6f1c3_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }
    /**
     * Without the menu item yet, progressPending records the request so onCreateOptionsMenu starts
     * the spinner later; the flag also survives recreation.
     */
    private void startRefreshSpinner() {
        boolean deferred = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            deferred = false;
        }
        progressPending = deferred;
    }
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    /**
     * Reconciles the playlist with the cache service in the background, reading everything through
     * the activity field. It returns whether any cache entry changed, so onPostExecute knows
     * whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1599836298_ec85b6f1c3 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching disabled no file counts as existing, so every pinned entry is
                // unpinned and every downloaded one is reset to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the one playing, items are compared with
                    // AudioItem.empty(), so no row counts as the playing one.
                    AudioItem playingItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked for each item, so cancel(true) from onStop stops
                        // the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            if (activity.audioCacheService.isInCache(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                boolean pinned = cacheItem.pinned;
                                // A pinned entry whose file is missing is unpinned. An unpinned
                                // DOWNLOADED entry is pinned if its file exists and reset to NONE
                                // if it does not.
                                if (pinned) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            exists = cacheFile.exists();
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setPinned(fileName, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (cacheEnabled) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                exists = cacheFile.exists();
                                            }
                                        }
                                        if (exists) {
                                            activity.audioCacheService.setPinned(fileName, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // QUEUED entries are downloaded again when auto-download is on.
                                // PLAYING or STREAMING entries that are not the service's current
                                // item become STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaylistPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only pinning is reconciled. The continue statements skip
                    // entries that need no change, so changed is set only when something was
                    // updated.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.isInCache(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                                boolean pinned = cacheItem.pinned;
                                if (pinned) {
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            exists = cacheFile.exists();
                                        }
                                    }
                                    if (exists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean exists = false;
                                    if (cacheEnabled) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            exists = cacheFile.exists();
                                        }
                                    }
                                    if (exists) {
                                        activity.audioCacheService.setPinned(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task finished without being cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
