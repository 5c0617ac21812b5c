/*
 * Runs a radio playlist screen. It shows one playlist in a RecyclerView, sends play, pause, stop,
 * skip and mode commands to AudioService by intent, and mirrors the service's state back into the
 * footer controls from local broadcasts. The playlist is built at once from resource arrays, or,
 * when it is expandable, it comes from Radio248444_PlaylistManager. The manager loads, expands and
 * saves the list in the background and answers with broadcasts, and the list itself travels
 * through the manager's static getter and setter rather than in the intent. The service is bound
 * and the receivers registered in onStart, and both are released in onStop, so those fields are
 * only live between the two calls. Long-press menus start track-info lookups shown in two managed
 * dialogs, and assign a ringtone, notification or alarm sound after a chain of write-settings and
 * storage permission steps.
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

public class Radio248444
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Assigned in onCreate before any receiver is registered or any menu can be used, so later
     * methods call getAdapter on it without checking for null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only by audioServiceConnection. It stays null until the first bind completes, which is
     * why every command path checks it before building an intent from it.
     */
    private AudioService audioService;
    /**
     * The list the adapter shows. It can be replaced as a whole by a manager broadcast, or by the
     * service's own instance when both describe the same playlist (isSameAs), so code must not
     * keep a reference to an older one.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Together with cacheBound, tracks cacheServiceConnection; a disconnect clears both.
     */
    private CacheSession cacheTask;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle. It is saved under StatusText, and the stop handling
     * compares it with the no_track string to decide whether the title should be blanked.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * ARGB defaults with alpha 0xDF, a slightly translucent white, until applyToolbarColors
     * replaces them during onCreate.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    /**
     * True only while a spin was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. It is saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by refreshPlaylistView or by the service connection, whichever first finds both a
     * playlist and a bound service.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the activity hands over state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Whether the playlist is managed by the playlist manager (load, expand, save) instead of
     * being built once from resources. It decides the refresh menu item, the save in onStop and
     * the resync in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Track-info dialog state. These package-visible fields are written by the info callbacks and
     * runnables below, read by onPrepareDialog to fill dialog 2, and saved in onSaveInstanceState
     * so an open dialog comes back with the same content after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while progress dialog 3 is up, or null when no fetch runs.
     * A non-null value at restore counts as a shown dialog, so the playlist load in onCreate uses
     * max age 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog can cancel it as well.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url for which stream info is skipped, as checked by isNewHtml. Being volatile, every read
     * here sees the latest write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate fills it from ColorUtils. Its label becomes the share text when no track
     * can be described.
     */
    int themeColorIndex = -1;

    /**
     * Static, so a single checker is shared by every instance of this screen; isParentReachable
     * asks it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Switches for the share action and the three sound-assignment menu entries. Both the
     * context-menu builder and the handlers read them, so an entry that is switched off is neither
     * offered nor acted on.
     */
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    private boolean notificationAllowed = true;
    private boolean ringtoneAllowed = true;
    private boolean alarmAllowed = true;

    private static boolean initialized = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBinding marks a bindService call in flight, so that onStart and playTrack do not bind
     * twice. onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * One Toast is reused by showToast, so successive mode messages replace its text instead of
     * creating new toasts.
     */
    private Toast toast = null;
    /**
     * Whether the refresh menu item is kept; it is true for expandable playlists and is saved
     * under NeedRefreshAction.
     */
    private boolean needsRefresh;
    /**
     * Created on the main thread together with the activity, so runnables posted to it by the info
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Finishes a storage-permission request made by requestRingtonePermission, whose request code
     * is the menu sound type 1, 2 or 3. Each case converts that code to the RingtoneManager
     * constant: 1 becomes TYPE_RINGTONE (1), 2 becomes TYPE_NOTIFICATION (2) and 3 becomes
     * TYPE_ALARM (4). The target row is read from pendingTrackIndex, so both pending fields are
     * cleared only after the switch. Any other request code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared on every outcome, granted or denied, so a later result cannot act on a stale
        // row.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row of a sound assignment that is
     * waiting for a dialog, the write-settings screen or a permission result; both are -1 when
     * nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Second step of assigning a sound, taken once write-settings access is known. It stores the
     * request, then asks for WRITE_EXTERNAL_STORAGE with the sound type as the request code,
     * showing an explanation dialog first when the system says one is due. If the permission is
     * already granted, it calls setRingtoneForItem at once with the matching RingtoneManager type.
     * Example: type 3 for row 5, already granted, becomes setRingtoneForItem(5, TYPE_ALARM).
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only OK requests the permission. The request code is read from
                // pendingRingtoneType at click time, and it still holds the type stored above.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio248444.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType
                                        );
                                        break;
                                    // Any other button, like the negative one and a cancel, drops
                                    // the pending request.
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType
                );
            }
        } else {
            // A type outside 1 to 3 matches no case, so nothing is set and the request is simply
            // cleared.
            switch (ringtoneType) {
                case 1 :
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2 :
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3 :
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share sentence for one item by passing a title string to the listening_to format.
     * When the item has a title, a non-empty artist, album and year follow it in parentheses, in
     * that order and separated by commas, and a remote item also gets its uri after a space.
     * Example: title "Song", artist "A", no album and year "2001" give "Song (A, 2001)". Without a
     * title, the uri alone is used. A null item puts an empty string into the format.
     */
    private String describeTrack(AudioItem item) {
        String title = "";

        if (item != null) {
            String itemTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if (itemTitle != null && itemTitle.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only if at least one detail exists, so a title with no
                // details stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title = itemTitle + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                } else {
                    title = itemTitle;
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Shows a message with OK and Cancel buttons that both report to the same listener, which
     * tells them apart by the button id. Back or an outside tap goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Swaps the play and pause buttons. A playing flag only counts when the service holds this
     * activity's playlist, so playback of another list leaves play visible here. The buttons are
     * looked up once and then cached in their fields.
     */
    private void updatePlayButtons(boolean playing) {
        if (playing) {
            playing = isCurrentPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True for a non-null url that differs from lastBadHtml. A url equal to lastBadHtml makes
     * onPrepareDialog skip the stream lookup and show title-only info.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of assigning a sound, used when Settings.System.canWrite is false. After a
     * confirming dialog it opens the system write-settings screen for this app's package with
     * request code 50. onActivityResult then checks access again and continues with
     * requestRingtonePermission, using the type and row stored here. The negative button, any
     * other button and a cancel all drop the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                                Radio248444.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Applies the mode to both the shown playlist and the service's playlist, which may be
     * separate objects, then stores it under PLAYLIST_MODE, where getPlaylistMode looks first. A
     * null or empty status shows no toast, which is how the options-menu path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getAudioPrefs();

        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is already in place for the next
                // getPlaylistMode call.
                prefEditor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist is
     * set directly, and the mode name is stored under REPEAT_MODE. Playlists rebuilt from manager
     * broadcasts start again at RepeatMode.OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getAudioPrefs();

        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Ignores null or empty text. Otherwise it creates the shared toast on first use and then only
     * swaps its text before showing it.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * Settings.System.canWrite exists only from API 23, so older devices are always treated as
     * having write access.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Tints the footer play, pause and stop icons and the title and time text. An argument of
     * 0xFFFFFFFF (opaque white) means no color was given: it is replaced by the toolbar theme's
     * primary color, and if that theme id is 0 the previous toolbarColor stays. toolbarAccentColor
     * is taken from the theme's secondary color, with toolbarColor passed as the fallback.
     */
    private void applyToolbarColors(int color) {
        if (color == 0xFFFFFFFF) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarColor = color;
        }

        // The accent starts equal to the main color, so it keeps that value when no toolbar theme
        // is set.
        toolbarAccentColor = toolbarColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Turns AudioService local broadcasts into footer updates. Every broadcast is dropped unless
     * the service holds this activity's playlist, so playback of another list never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(actionString)) {
                String stateString = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to be the exact name of a PlaybackState constant; a
                // null or unknown name throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and the time to zero, shows the play button,
                    // makes the blinking time steady, and blanks the title unless it already shows
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused is the only state that starts the blink. The other handled states
                    // stop it and force the time visible, so the text cannot stay hidden in the
                    // middle of a blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the playing indicator in the list
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(actionString)) {
                // Position updates reach the time text even when the seek bar was never looked up;
                // only the Stopped case looks it up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
                // An empty text becomes the no_track string. A real text that arrives while the
                // service is stopped is blanked, unless the title already says no_track, which
                // matches the Stopped handling above.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(actionString)) {
                // nothing to do
            } else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(actionString)) {
                // A broadcast without a message leaves the current title in place.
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

    /**
     * Registered in onStart for the two SetRingtoneService results. Both are accepted and ignored,
     * so this screen shows nothing after a sound has been set or has failed.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();

            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
                // nothing to do
            } else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(actionString)) {
                // nothing to do
            }
        }
    }

    /**
     * Reacts to Radio248444_PlaylistManager broadcasts. LOADED and EXPANDED adopt the manager's
     * static current playlist, and NOT_LOADED falls back to expanding from resources. ERROR stops
     * the refresh spin only for an expansion failure, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionString = intent.getAction();

            if ("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionString)) {
                // Decided before the playlist field is replaced, because isSameAs must compare
                // against the old list. A service with no playlist also counts, so the new list is
                // handed to it.
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the list through a static field, not through the intent. A
                // null there means nothing usable was produced, and the broadcast then changes
                // nothing.
                Playlist intentList = Radio248444_PlaylistManager.getCurrentPlaylist();
                if (intentList != null) {
                    playlist = intentList;
                    // Repeat always restarts at OFF and shuffle comes from the stored preference,
                    // so a loaded file cannot override the user's shuffle choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: the service is synced first so its current index is carried
                    // into the new list, then the adapter is rebound, then the list is written
                    // back through the manager.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    savePlaylist();

                    // Handing the list over again covers a service that had no playlist, since
                    // syncServicePlaylist's early return may have left it alone.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load the footer is refreshed, and a paused service restarts the
                    // blinking time.
                    updatePlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
                // No stored list could be loaded, so the list is built from resources instead;
                // that leads to an EXPANDED or ERROR broadcast later.
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
                // Same as LOADED but without saving, because expandPlaylist already asked the
                // manager to save after expanding.
                boolean playingCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist intentList = Radio248444_PlaylistManager.getCurrentPlaylist();
                if (intentList != null) {
                    playlist = intentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spin stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)) {
                // nothing to do
            } else if ("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.ERROR".equals(actionString)) {
                // valueOf below throws for a status string that names no PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the audio service's playlist and current track in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is bound and a list is given. Both callers assign
        // playlist = newPlaylist first, so the matches and isSameAs tests below both compare the
        // service's list with the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // When the lists already match, the index search is skipped and the new list only
                // receives the service's state.
                if (!audioPlaylist.matches(playlist)) {
                    // A different playlist altogether is left with the service untouched. Example
                    // of the search that follows: the service plays the item at index 4, and the
                    // new list inserted one item earlier so that it now sits at 5. getItem(4) is
                    // then a different item, indexOf finds 5, and 5 becomes the new current index.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // If the stored index no longer points, in the new list, at the item the service
                    // is playing, search by item first, then by uri.
                    if (currentIndex == -1
                            || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so rows show the right
                // indicator.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached unless the early return fired. From here the service plays from the new
            // object, and 3 is the player type that every handoff in this class sets.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the text in statusText even before the view exists, so the value survives save and
     * restore. The view is looked up lazily, and onStop and playTrack null it to force a fresh
     * lookup.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Checks in this order, with a long toast for each failure: storage mounted, a playlist
     * present, a valid row, not a live stream, and a phone radio for the ringtone type.
     * ringtoneType must be a RingtoneManager type, since getRingtoneTypeLabel throws for any other
     * value on the error paths.
     */
    private void setRingtoneForItem(int itemIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }

        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone radio; notification and alarm sounds still go ahead
        // on devices without one.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The copy and registration happen in SetRingtoneService, which receives the item, the
        // playlist folder that holds its assets, and the type.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
        String folder = playlist.folder;
        setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", folder);
        setRingtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(setRingtoneIntent);
    }

    /**
     * Looks the time view up lazily, so it is harmless to call before the footer has been
     * inflated.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts playback of one row. It makes the row current, hands this playlist to the service
     * without autostart, and sends the service's play action with the row in TRACK_INDEX. It binds
     * first if needed, otherwise it refreshes the footer at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item is resolved through the adapter, so a row the adapter cannot resolve starts
        // nothing, even though the playlist's current index was already set above.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autostart is turned off, so playback begins only from the explicit play intent
            // below.
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes the next updatePlaybackUi fetch the service's
            // now-playing text, because it sets the title only while this field is null.
            trackTitleView = null;
            // Once the bind finishes, the connection callback refreshes the footer, so only an
            // existing bind needs the direct update.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Names a RingtoneManager type for the error toasts. Any other value throws
     * IllegalArgumentException, so the menu codes must be converted first; a raw code 3, for
     * example, matches no case.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String label = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM :
                label = getString(R.string.alarm_sound);
                break;
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Always returns "radio_event": the lowercase form of "Radio" followed by a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Receives artist, album and year for an item that is not a live stream. The task fields are
     * cleared as soon as the callback runs. The dialog work is posted to the activity's handler,
     * where it removes progress dialog 3, copies the values, and opens info dialog 2.
     */
    class PlaylistInfoCallback implements TrackInfoCallback {
        AudioItem item;
        Radio248444 that;

        PlaylistInfoCallback(Radio248444 handler, AudioItem audioItem) {
            that = handler;
            item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (that.handler != null) {
                final TrackInfo playlistInfo = info;
                final AudioItem trackItem = item;
                that.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        trackInfoTitle = trackItem.title;
                        // Missing values stay empty strings, and onPrepareDialog hides the
                        // sections for empty values.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        if (playlistInfo != null) {
                            String artist = playlistInfo.artist;
                            if (artist != null) {
                                trackInfoArtist = artist;
                            }
                            String album = playlistInfo.album;
                            if (album != null) {
                                trackInfoAlbum = album;
                            }
                            String year = playlistInfo.year;
                            if (year != null) {
                                trackInfoYear = year;
                            }
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Used when an asset cannot be opened. It shows the info dialog with only the title, and every
     * other section is empty and therefore hidden.
     */
    class TrackInfoErrorRunnable implements Runnable {
        AudioItem item;
        Radio248444 that;

        TrackInfoErrorRunnable(Radio248444 activity, AudioItem audioItem) {
            that = activity;
            item = audioItem;
        }

        @Override
        public void run() {
            that.removeDialog(3);
            that.trackInfoTitle = item.title;
            that.trackInfoArtist = "";
            that.trackInfoAlbum = "";
            that.trackInfoYear = "";
            that.trackInfoShoutcast = "";
            that.trackInfoDescription = "";
            that.showingTrackInfo = true;
            that.showDialog(2);
        }
    }

    /**
     * Posted when progress dialog 3 is prepared without an item; it only dismisses that dialog.
     */
    class NoTrackRunnable implements Runnable {
        Radio248444 that;

        NoTrackRunnable(Radio248444 activity) {
            that = activity;
        }

        @Override
        public void run() {
            that.removeDialog(3);
        }
    }

    /**
     * Shows info for a live stream from its StationInfo. Like the other callbacks, it clears the
     * fetch fields at once and does the dialog work on the handler. Real station data fills
     * trackInfoShoutcast with five lines: online or offline status, current and unique listeners,
     * peak listeners, maximum listeners and bitrate. Artist, album and year stay empty, and the
     * scroll offset restarts at the top.
     */
    void showTrackInfo(AudioItem item, StationInfo stationInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            final StationInfo info = stationInfo;
            final AudioItem trackItem = item;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";

                    // Compared by reference against the shared empty instance. Only real station
                    // data adds the song title and listener lines.
                    if (info == null || info == StationInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        if (songTitle.length() > 0) {
                            // Example: title "Morning" and song "Blue Train" give "Morning", a
                            // blank line, then "Blue Train".
                            trackInfoTitle = trackItem.title + nl + nl + songTitle;
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        // Any non-zero status counts as online.
                        int statusResId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcast = getString(statusResId) + nl +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Builds the screen, then restores dialog and refresh state, then gets a playlist. Getting the
     * playlist has three outcomes. If the manager is already loading or expanding, only flags and
     * the spin are set and a broadcast will deliver the list. An expandable list is loaded from
     * the manager's file. Otherwise the list is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app's process; the same manager registers and
        // unregisters all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248444_activity_title);

        // Wire up the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        // Wire up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation picks the default color index.
        if (themeColorIndex == -1) {
            themeColorIndex = ColorUtils.getDefaultColor(this);
        }

        boolean tempShowingTrackInfo = false;

        // Restores the values onSaveInstanceState wrote. The key names must match that method
        // exactly.
        if (savedInstanceState != null) {
            tempShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = tempShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An unfinished info fetch also counts as a shown dialog, which changes the load age
            // below.
            if (gettingTrackInfoItem != null) {
                tempShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last status text back into the footer title right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores whether the spin must start once the menu exists, whether the refresh item
            // is shown, and whether the list is expandable.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            boolean expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = expandable;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no row to play automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (Radio248444_PlaylistManager.isLoadingOrExpanding(this)) {
            // Don't load the playlist because it's already loading/expanding
            if (savedInstanceState == null) {
                // Only a fresh start works out expandability here; after recreation the values
                // restored above stand.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio248444_track_types,
                        R.array.Radio248444_track_files);
                needsRefresh = playlistExpandable;
            }
            // Expansion, unlike loading, shows the refresh spin; it stops when PLAYLIST_EXPANDED
            // or an expansion ERROR arrives.
            if (Radio248444_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248444_track_types,
                    R.array.Radio248444_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                boolean laterRefresh = showingTrackInfo || tempShowingTrackInfo;
                // Max age is 0 while an info dialog is shown or being fetched, and 86,400,000 ms
                // (24 × 60 × 60 × 1000, one day) otherwise. The manager decides what that age
                // means for its stored file.
                long maxAge = laterRefresh ? 0 : 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built straight from the resource arrays. Its
                // folder is the asset prefix used later for asset info and for ringtone copies.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.folder = "Radio248444/radio_playlist_8";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio248444_track_files,
                        R.array.Radio248444_track_titles,
                        R.array.Radio248444_track_descriptions,
                        R.array.Radio248444_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from the stored preference, repeat starts at OFF, and the class
                // name serves as the playlist id.
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // The rotation at creation time is kept in displayRotation.
        Display dpy = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (dpy != null) {
            displayRotation = dpy.getRotation();
        }

        // Opaque white asks applyToolbarColors for the theme's own colors; onToolbarSwatchReady
        // may recolor the controls later.
        applyToolbarColors(0xFFFFFFFF);
    }

    /**
     * A missing TelephonyManager is treated as a phone, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasTelephony() {
        // Devices without a phone radio cannot use a ringtone
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage fails the check.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the shown playlist's mode is used, then the
     * service's, then SEQUENTIAL. valueOf throws if the stored name no longer matches a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String stored = getAudioPrefs().getString("PLAYLIST_MODE", null);
        if (stored != null) shuffleMode = Playlist.ShuffleMode.valueOf(stored);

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
     * Asks the manager to read Radio248444_playlist.json, no older than maxAge. The answer is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.action.LOAD",
                null,
                this,
                Radio248444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248444_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Mode 0 is MODE_PRIVATE. This file holds PLAYLIST_MODE and REPEAT_MODE, unlike
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    /**
     * Seeds the manager's static current playlist with an empty list that carries the folder,
     * modes and id. It then sends the resource array ids, so the manager fills that list in the
     * background and saves it to the same JSON file. The refresh spin starts now and ends on
     * PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio248444_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio248444/radio_playlist_8";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        // Set before startService, so the manager already has this list when it handles the
        // intent.
        Radio248444_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248444_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248444_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248444_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248444_track_types);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248444_playlist.json");
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list view, scrolls back to the saved row, and runs a
     * pending auto-play if the service is already bound. Without the recycler it returns at once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, passing the activity as the context and as the
        // item-click and context-menu listeners it implements. Later calls only swap in the new
        // list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    (R.layout.audio_list_row_radio248444)));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after every rebind, so a reloaded list reopens at the stored row.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean sameAsAudioPlaylist = playlist.isSameAs(audioPlaylist);
                // Plays only when the service is stopped, or paused on some other playlist, so a
                // session on this list is left alone. Either way the request is used up.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean sameAsAudioPlaylist = playlist.isSameAs(audioPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int listIndex = -1;

        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, saving -1 (no row fully visible) as 0, plus the
     * playlist's playback state name and current index. It is called from onPause and before a
     * manual refresh, so the list reopens where it was left.
     */
    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor prefEditor = settings.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    int currentIndex = -1;
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        currentIndex = playlist.getCurrentIndex();
                        prefEditor.putInt("currentTrack", currentIndex);
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Despite its name, true whenever the bound service holds the same playlist (isSameAs), also
     * when paused or stopped; it is false before binding.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each run of the runnable flips the time text between visible and invisible, so repeated runs
     * from BlinkTimer make it blink while paused. Code that stops the timer sets the view VISIBLE
     * itself, because the last run may have hidden it.
     */
    private boolean blinkVisible;
    private final Runnable runnable =
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        if (blinkVisible) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            };

    /**
     * Created with the activity and stopped in onDestroy; only the Paused paths start it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(runnable);

    /**
     * Copies the service position into the seek bar and the time text. It schedules itself again
     * 1000 ms later only while the service is playing, so the loop ends by itself on pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                    // The next run is posted on the seek bar, or on the time view when no seek bar
                    // was looked up.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Refreshes the footer only when the bound service holds this playlist. The title is taken
     * from the service only while trackTitleView is unset. With a current track, it shows the
     * position and starts progressUpdater if the service is playing; without one it shows 0:00.
     * The buttons then follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayButtons(isPlaying);
        }
    }

    /**
     * Finishes binding. It takes the service from the binder, refreshes the footer, restarts the
     * blink for a paused session on this list, reconciles the playlists and runs any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the null check below allows for get
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service takes this list without autostart. When both are the same
                // playlist, the activity adopts the service's instance so both share one current
                // index and state, and the adapter is pointed at it.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Repeats the auto-play rule of refreshPlaylistView: the requested row plays only
                // if the service is stopped, or paused on another list.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0); // auto play from beginning
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Hands the current list to the manager through its static setter and asks it to write
     * Radio248444_playlist.json; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.action.SAVE",
                null,
                this,
                Radio248444_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248444_playlist.json");
        // Set before startService, since the intent carries only the file name.
        Radio248444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the cache service connects, it is pointed at audio_cache.dat and this screen's
     * Radio248444_cache.dat is merged in. A disconnect drops cacheTask along with the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio248444_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * A top-level list screen rather than a detail screen.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent screens are named by the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared static checker whether the parent screen can be reached, passing "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248444_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Supplies audio_main, the layout whose views onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad into contentAdLayout again after the base class's delayed-load hook,
     * the same way onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Runs on every showDialog, not only on first creation, so it is where both dialogs get fresh
     * content. Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup, and its
     * callback later removes dialog 3 and shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Needs the view kept by onCreateDialog. Each section below shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Set the fields
                    TextView textView;
                    View viewView;
                    final ScrollView scrollView;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        textView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                        getString(R.string.track_has_no_title) : trackInfoTitle
                        );
                    }
                    viewView = trackInfoView.findViewById(R.id.artist_heading);
                    View viewView2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (viewView != null) {
                            viewView.setVisibility(View.VISIBLE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewView != null) {
                            viewView.setVisibility(View.GONE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewView = trackInfoView.findViewById(R.id.album_heading);
                    viewView2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (viewView != null) {
                            viewView.setVisibility(View.VISIBLE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewView != null) {
                            viewView.setVisibility(View.GONE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewView = trackInfoView.findViewById(R.id.year_heading);
                    viewView2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (viewView != null) {
                            viewView.setVisibility(View.VISIBLE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewView != null) {
                            viewView.setVisibility(View.GONE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    viewView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (viewView != null) {
                            viewView.setVisibility(View.VISIBLE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (viewView != null) {
                            viewView.setVisibility(View.GONE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    viewView = trackInfoView.findViewById(R.id.description_heading);
                    viewView2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (viewView != null) {
                            viewView.setVisibility(View.VISIBLE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a post, so it runs after the
                            // new description text has been laid out.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (viewView != null) {
                            viewView.setVisibility(View.GONE);
                        }
                        if (viewView2 != null) {
                            viewView2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // The item was set by the context menu, or restored from saved state, before
                // showDialog(3).
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;
                    // For live streams, a new url starts StreamInfoTask, whose callback is built
                    // from this activity and the item. A url equal to lastBadHtml skips the lookup
                    // and shows the title and description only.
                    if (item.type.isLiveStream()) {
                        final String itemUrl = item.uri;
                        if (isNewHtml(itemUrl)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio248444$15(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(itemUrl);
                        } else {
                            showTrackInfo(item, StationInfo.empty());
                        }
                    } else {
                        // Other items share one PlaylistInfoCallback, whether they are assets or
                        // remote files.
                        gettingTrackInfoItem = item;
                        PlaylistInfoCallback callback = new PlaylistInfoCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                String audioUrl = item.uri;
                                // Asset paths are relative to the playlist folder. Folder
                                // "Radio248444/radio_playlist_8" and uri "a.mp3" open
                                // "Radio248444/radio_playlist_8/a.mp3"; a null or empty folder
                                // leaves the uri as it is.
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioUrl = audioFolder + "/" + audioUrl;
                                }
                                assetInfoTask.execute(getAssets().openFd(audioUrl));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other item is looked up by its uri with the same callback.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is only
                    // dismissed.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            default:
        }
    }

    /**
     * Creates the two managed dialogs on first use: 2 is the info dialog and 3 is the
     * indeterminate progress dialog. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2 :
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView for onPrepareDialog, and for reading the scroll offset in
                // onSaveInstanceState.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dlg, int which) {
                                        // Closing by OK or by cancel clears showingTrackInfo, so
                                        // it is not saved as open or counted by onCreate.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dlg) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case 3 :
                // Cancelling interrupts the lookup (cancel(true)) and removes the dialog, so the
                // next request creates a fresh one. When no task is set, the dialog just closes.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles the footer buttons and the shuffle and repeat indicators. Play, pause and stop go to
     * the service and need it bound; prev and next fall back to moving the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and resumes at its current index, asking
                // for index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    // The player type travels both in the extra and in the service field set
                    // above.
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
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
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode rather than from the playlist, so the state written
                // by setShuffleMode is what decides.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, reading the mode
                // from the shown playlist, or OFF when there is none.
                switch (repeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to
     * shareInActionBar and needsRefresh before calling the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Manage the share icon
        if (shareInActionBar) {
            // Only forces share into the action bar with its icon; the item is removed when
            // shareInActionBar is false.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Not showing share so just remove the menu item
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists that can be refreshed. Its reference is kept for
        // the spin methods, and a spin requested before the menu existed starts now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that this method handles return true; the rest fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The share text is chosen in this order: the service's now-playing text (wrapped in
            // listening_to, plus the uri for remote items), then the playlist's current item
            // through describeTrack, then the theme color's label. Example: with no service track
            // and a current item "Song" without details, the text is listening_to applied to
            // "Song".
            case R.id.share :
                String itemTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    itemTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (itemTitle == null || itemTitle.length() == 0 || itemTitle.equals(getString(R.string.no_track))) {
                        itemTitle = "";
                    } else {
                        itemTitle = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (itemTitle.length() > 0) {
                            itemTitle += " ";
                        }
                        itemTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemTitle = describeTrack(playlist.getCurrentItem());
                }
                if (itemTitle.length() == 0) {
                    itemTitle = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColorIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track :
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode has been set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items need a playlist; without one nothing changes and the superclass
            // gets the item.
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
            // The position is saved first, so the rebuilt list can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll row on every pause, so the list reopens at the same row.
     * retainedForConfigChange is reset here.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Expands the refresh item's action view as the spinner. Without a menu item yet,
     * refreshSpinning remembers the request for onCreateOptionsMenu. Once the spin has started the
     * flag is false again, so after recreation it is isExpanding in onCreate that restarts the
     * spin.
     */
    private void startRefreshAnimation() {
        boolean spinLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            spinLater = false;
        } else {
            // No menu item yet, so start once the menu is created
            spinLater = true;
        }
        refreshSpinning = spinLater;
    }

    /**
     * Safe to call with no menu item; it always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Saves under the keys onCreate reads back. The info dialog's scroll offset is read from the
     * live view, and written, only while the dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that state is being handed over for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service, registers the three local receivers, and refreshes the footer. The
     * player type is read from PodcastPreferences into playerType.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3 unless a bind is already done or pending;
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev241078.app883936.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev241078.app883936.Radio248444.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Shows the service state at once when already bound; otherwise the connection callback
        // does it.
        updatePlaybackUi();
    }

    /**
     * Coming back from the background brings an expandable list in line with the manager's last
     * stored status. EXPANDED expands again, and SAVED reloads the file with a one-day (86,400,000
     * ms) limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio248444_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart and releases background work. It saves an expandable list, cancels the cache
     * sync, unbinds, and unregisters the three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding, since that work
        // writes the same file.
        if (playlistExpandable && !Radio248444_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped, so the next lookups find fresh views and
        // updatePlaybackUi fetches the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stopped before super, so the blink runnable does not keep running once the activity is
        // destroyed.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * A primaryColor of -1 means there is no swatch color and leaves the footer background alone.
     * The accent color always goes to applyToolbarColors, which turns opaque white into the theme
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null) {
                footer.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on disk and
     * with the service's playback, then redraws the rows if anything changed. Its activity field
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio248444 activity;

        @Override
        protected Boolean doInBackground(Void... items) {
            boolean cacheChanged = false;
            // Needs both a playlist and a bound cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Only when the service holds this list does its current item matter;
                    // otherwise audioServiceItem is AudioItem.empty(), and no row matches it as
                    // current.
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioServiceItem = AudioItem.empty();
                    if (playingCurrent) {
                        audioServiceItem = activity.audioService.getCurrentItem();
                    }
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount; ++index) {
                        // Checked before each item, so a cancel from onStop ends the loop
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(audioServiceItem);
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone, or any pinned entry while
                                // caching is disabled, is unpinned.
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cacheFileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cacheFileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // A queued entry is downloaded when auto-download is on, unless it
                                // is not downloadable or is a live stream. A PLAYING or STREAMING
                                // mark on anything other than the service's current item is reset
                                // to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !currentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED
                            // from the service's state. When the service is neither playing nor
                            // paused, the entry is left as it is and sets no change.
                            if (playingCurrent && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached files are checked
                    int itemCount = activity.playlist.size();
                    // This loop runs only the pin and download checks; play states are left
                    // untouched.
                    for (int index = 0; index < itemCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean cacheFileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cacheFileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    // A pinned entry whose file is present is skipped without
                                    // marking a change. Every other handled case below sets
                                    // cacheChanged.
                                    if (cacheFileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = false;
                                    if (cachingEnabled) {
                                        if (activity.audioCacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            cacheFileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        }
                                    }
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // Rows are redrawn only when some entry changed and the task was not cancelled.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // A negative row comes from no real item and is ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids encode the action and item ids the row: 6 is track info, 1 ringtone (only with
        // a phone radio), 2 notification sound, 3 alarm sound and 4 share. onContextItemSelected
        // decodes them.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each sound entry also depends on its switch field, which the handler checks again.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 names no row, so the item belongs to the superclass.
        if (index == -1)
            return super.onContextItemSelected(item);
        Intent intent = null;
        AudioItem audioItem;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 carry their own number as the sound type through both permission
            // steps. Example: alarm on row 5 without write access opens the settings screen. On
            // return, requestRingtonePermission(3, 5) asks for storage with request code 3, and
            // onRequestPermissionsResult finally calls setRingtoneForItem(5, TYPE_ALARM).
            case 1 :
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2 :
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3 :
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4 :
                // Shares the row's describeTrack text, falling back to the theme label when that
                // text is empty, and toasts when there is no playlist or no item.
                if (shareAllowed) {
                    String itemTitle = "";
                    audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            itemTitle = describeTrack(audioItem);
                            if (itemTitle.length() == 0) {
                                itemTitle = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, themeColorIndex));
                            }
                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6 :
                // Remembers the item, and showDialog(3) then makes onPrepareDialog start the
                // lookup.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the row and plays it afterwards, for downloadable items that are not live
            // streams.
            case 11 :
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Two request codes from RequestCodes.next keep the play intent and
                            // the playlist-load intent apart as PendingIntents, since intents that
                            // differ only in extras would otherwise be treated as the same.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248444_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                            }
                            // A pending intent that loads Radio248444_playlist.json travels in the
                            // play intent's extras.
                            Intent parent = Radio248444_PlaylistManager.buildLoadIntent(this, "Radio248444_playlist.json");
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            parent,
                                            0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    intent,
                                    0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise it is started by intent with autoplay on and
                                // the same play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only, with the same check for downloadable non-live items and with autoplay
            // off when sent by intent.
            case 12 :
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isDownloadable = audioItem.isDownloadable();
                        if (isDownloadable && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13 :
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14 :
            case 15 :
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16 :
                // Pause here, like stop in group 17, acts only when the row is the current item of
                // the service's copy of this list.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17 :
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18 :
                // Resets the row's stored progress to 0, stopping playback first when the row is
                // playing. When the row is not playing and no cache service is bound, nothing
                // changes.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            String playKey = playlist.getUri(index);
                            audioCacheService.setProgress(playKey, 0);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        String playKey = playlist.getUri(index);
                        audioCacheService.setProgress(playKey, 0);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19 :
                // Deletes the row's cached file, by intent when the cache service is not bound.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.removeCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass. Every handled group returns true, even when its
            // checks let it do nothing.
            default :
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. Access is checked again because the screen's result code
        // is not used. With access, the stored type and row continue to the storage permission
        // step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
