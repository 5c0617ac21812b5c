/*
 * Shows a radio playlist in a RecyclerView and drives a separately running audio service by
 * sending it start intents and a shared Playlist object. The playlist is either built at once from
 * resource arrays or obtained from a playlist manager service that loads, expands and saves it and
 * reports back through local broadcasts. onStart binds the audio service and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so live updates arrive
 * only between those two calls. Each row's context menu offers track info, setting the track as a
 * system sound after permission checks, sharing, and cache actions. Track-info dialog content,
 * pending permission requests and the status text are kept in fields so they survive recreation.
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
 * The activity acts as its own click, row-click and context-menu listener, which is why
 * refreshPlaylistView passes `this` three times when it builds the PlaylistAdapter.
 */
public class Shoutcastradio_1599836393_21b5453e2b extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item in the menu. It is set whenever the
     * playlist is expandable and is saved under "NeedRefreshAction" so a recreated activity keeps
     * the item.
     */
    private boolean refreshActionPending;
    /**
     * Records a spinner request made before the menu exists. startRefreshSpinner sets it when
     * refreshMenuItem is still null, and onCreateOptionsMenu consumes it once the item has been
     * found.
     */
    private boolean startProgressWhenReady;
    /**
     * Chooses the playlist source. When true, the playlist goes through the playlist manager
     * (load, expand, save); when false, onCreate builds it directly from the resource arrays and
     * no save happens in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The two binding flags together stop onStart from issuing a second bindService before the
     * first connection callback arrives. onStop clears both, but only after a successful bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingPending = false;
    private boolean cacheServiceBound;
    /**
     * Set while the framework asks for a retained non-configuration instance, and reset in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Index of a track to play as soon as both the playlist and the audio service are ready, read
     * from the "AutoPlayTrack" extra on a fresh start. -1 means no request; whichever of
     * onServiceConnected or refreshPlaylistView consumes it first resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, the first track (index 0) is played once the playlist and service are both
     * available. It is consumed in the same places as autoPlayTrackIndex and is cleared whenever
     * an explicit index is consumed.
     */
    private boolean playlistLoadPending;
    /**
     * -1 means not yet chosen; onCreate replaces it with the default colour. Its label fills the
     * share text when nothing better is available.
     */
    int accentColor = -1;
    private Playlist playlist;
    private int primaryColor = -536870913;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Carry a request code (1, 2 or 3) and a row position across the asynchronous rationale
     * dialog, the system settings screen and the permission callback. -1 means nothing is pending,
     * and every exit path resets both values.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    // Audio service
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean shareOnActionBar = true;
    private boolean timeVisible = false;
    /**
     * True while the track-info dialog is meant to be visible. It is saved across recreation and,
     * in onCreate, forces a playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * A single Toast is reused so each new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Vertical scroll offset of the track-info dialog, captured in onSaveInstanceState and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of the track-info dialog. They are filled before
     * showDialog(TRACK_INFO_DIALOG), read in onPrepareDialog, and saved in the instance state so
     * the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is in progress. It is saved as a
     * Parcelable, and in onCreate its presence counts as showing track info.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose station lookup returned nothing, so the next request for the
     * same URI skips the network call. It is volatile so a write made from any thread is visible
     * to the others.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    private int secondaryColor = -536870913;
    /**
     * Created with the activity, so its runnables run on the main thread; lookup callbacks post
     * their dialog work through it.
     */
    private final Handler handler = new Handler();
    private View trackInfoView;
    /**
     * Links this activity to the audio service. On connect it reconciles the activity's playlist
     * with the service's, then consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference that can be empty, so
            // audioService may stay null and the later steps check for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUI();
            // If the service is already paused on this activity's playlist, the blinking time
            // display is stopped so the shown time holds still.
            if (audioService != null && isQueueActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.stop();
                    }
                }
            }
            // Reconciliation: when the service already holds a non-empty playlist equal to ours,
            // the activity adopts the service's instance so both share one current index and
            // state. When the service holds none or an empty one, ours is handed over. A different
            // non-empty service playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null && service_playlist.size() != 0) {
                    if (playlist.isSameAs(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play is done here only once the playlist has been reconciled. For example,
                // autoPlayTrackIndex 2 calls playTrack(2) and then resets the index to -1 so it
                // cannot fire again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistLoadPending = false;
                } else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private CacheSession cacheServiceHandle;
    /**
     * On connect, the cache service is given the name of its current data file and merges in this
     * activity's own cache data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge("Shoutcastradio_1599836393_21b5453e2b_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the handle together with the flag means nothing keeps using a session from
            // a lost connection.
            cacheServiceHandle = null;
        }
    };
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private String statusText;
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Each tick applies timeVisible and then flips it. Starting from false, the first tick hides
     * the time, the next shows it, and so on, which makes the display blink while running.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1599836393_21b5453e2b_activity_title);
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    };

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker, passing this activity and a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request codes 1, 2 and 3 also serve as the context-menu group ids and as the case labels in
     * setRingtoneWithPermission and onRequestPermissionsResult, so they must stay in step.
     */
    private static int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;

    private static int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    private static int SET_RINGTONE_PERMISSION_REQUEST = 1;

    /**
     * Second step of setting a system sound, after WRITE_SETTINGS has been confirmed. The code and
     * position are stored first so the later asynchronous callbacks can find them. With storage
     * write permission already granted, it applies the sound at once and clears the pending
     * values; otherwise it either explains through a rationale dialog or requests directly, and
     * the answer arrives in onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int permissionRequest, int position) {
        boolean granted = true;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        pendingPermissionCode = permissionRequest;
        pendingTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }

        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // One listener serves both buttons, so the id tells them apart;
                                // any id other than the positive button is treated as a refusal.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionCode rather than the method
                                        // argument because the click arrives later; both hold the
                                        // same value unless another request has replaced it.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599836393_21b5453e2b.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequest);
            }
        }
        else {
            // Maps request codes to RingtoneManager types. For example, code 2 sets the
            // notification sound; an unknown code applies nothing but still clears the pending
            // state.
            switch (permissionRequest) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request code for returning from the system write-settings screen, handled in
     * onActivityResult.
     */
    private static final int RW_SETTINGS_REQUEST = 50;

    /**
     * WRITE_SETTINGS cannot be granted through the runtime permission dialog, so after a rationale
     * this opens the system settings page for the app and waits for onActivityResult. Cancelling
     * or refusing clears the pending state.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int position) {
        pendingPermissionCode = permissionRequest;
        pendingTrackIndex = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                Uri uri = Uri.parse("package:com.mivorio.dev241078.app883936");
                                intent.setData(uri);
                                startActivityForResult(intent, RW_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from settings, access is checked again. If it was granted and a request
        // is still pending, flow resumes at the storage-permission step; otherwise the request is
        // dropped. Other request codes go straight to super.
        if (requestCode == RW_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingTrackIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 mirror the sound types. An empty grantResults array, which happens when the
        // request is interrupted, is treated as a denial. Pending state is cleared after every
        // code, including those passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    private static final String PLAYLIST_DIR = "Shoutcastradio_1599836393_21b5453e2b";
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1599836393_21b5453e2b_playlist.json";

    /**
     * Null or empty text is ignored. The Toast is created once with empty text and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Preferences file named after an audio activity; it holds "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode in order of precedence: the saved preference, then the activity's playlist,
     * then the service, then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException if the
     * stored string is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getCurrentPlaylistOrder() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * A colour of -1 means derive the primary colour from the toolbar theme. If the theme
     * attribute resolves to 0, primaryColor keeps its previous value. The secondary colour is
     * stored, while the player controls below are tinted with the primary colour.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                Context style = ThemeUtils.getThemedContext(this, attr);
                color = ThemeUtils.getPrimaryColor(style);
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }
        // The secondary color defaults to the primary color.
        secondaryColor = primaryColor;

        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            Context style = ThemeUtils.getThemedContext(this, attr);
            secondaryColor = ThemeUtils.getSecondaryColor(style, primaryColor);
        }

        // Each view lookup is null-checked because the control layout comes from a ViewStub whose
        // inflation may have failed, and this method also runs again from onToolbarSwatchReady.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by button id. Back or an outside
     * touch reaches cancelListener instead, so callers must reset their state in both.
     */
    private void showPermissionRationale(String description,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * The adapter is created once; later calls only swap its playlist and then restore the saved
     * scroll position. A pending auto-play is started only if the service is stopped, or paused on
     * a different playlist, so existing playback is not interrupted. For example, with the service
     * playing this same list and autoPlayTrackIndex 3, nothing plays but the request is still
     * cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1599836393_21b5453e2b));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play the requested track, or the first track if that's been
        // requested.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean similar = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !similar) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                playlistLoadPending = false;
            } else if (playlistLoadPending) {
                boolean similar = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !similar) {
                    playTrack(0);
                }
                playlistLoadPending = false;
            }
        }
    }

    /**
     * Load the saved playlist.
     *
     * @param maxAgeMillis maximum age in milliseconds.
     */

    private void loadPlaylist(long maxAgeMillis) {
        // Sends a LOAD request to the playlist manager with the file name and maximum age. The
        // result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // second of these triggers expandPlaylist.
        Intent i = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.class);

        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Save the current playlist through the playlist manager.
     */

    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.class);

        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Only the file name travels in the intent; the playlist itself is handed over through the
        // manager's static slot, which must be set before the service starts.
        Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
    /**
     * Set the playlist order, using the shared preferences to remember it.
     *
     * @param shuffleMode Shuffle mode
     * @param message Optional message to display. If null, no message
     *                is displayed. Message can be blank.
     */

    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode,
                                  String message) {
        // Both the activity's playlist and the service's playlist are updated because they can be
        // separate objects. The choice is then persisted with commit, which writes synchronously,
        // so getCurrentPlaylistOrder sees it immediately.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            // This local variable hides the field and refers to the service's playlist.
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                playlist.shuffleMode = shuffleMode;
            }
        }

        SharedPreferences pref = getAudioPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    /**
     * Set the repeat mode.
     *
     * @param mode Repeat mode
     * @param message Optional message to display. If null, no message
     *                is displayed. Message can be blank.
     */

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set it for the current audio service.
        if (audioService != null) {
            // Applied to the service, the activity's playlist and the preferences, in that order,
            // each only if present.
            audioService.setRepeatMode(mode);
        }
        // Also set the repeat mode in the current playlist.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Also, update preferences.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the activity-private "listIndex" key, defaulting to the top row (0).
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0, plus the playlist's playback state name and current index. Nothing is stored if the
     * layout manager does not exist yet.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem;

            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Does nothing unless the service is playing this activity's playlist. The title is set only
     * when trackTitleView has been cleared, which playTrack and onStop do to force a refresh. A
     * position of -1 shows "0:00". While playing, progressUpdater is scheduled one second later
     * and keeps rescheduling itself.
     */
    private void updatePlayerUI() {
        if (audioService == null || !isQueueActive()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            // Update the time, and schedule updates if playing
            int seekPosition = audioService.getPosition();

            if (seekPosition != -1) {
                setTimeText(TimeFormatter.format(seekPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // This local copy starts as the saved flag and also becomes true when a lookup was in
        // progress; together with the field it picks the playlist's maximum age below.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599836393_21b5453e2b_activity_title);

        // The player controls are inflated from a stub. With an inflated id of NO_ID the inflated
        // view keeps the id from its own layout, and the stub is hidden if inflation yields
        // nothing.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
            }
        }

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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        // Restores the state written by onSaveInstanceState under the same keys. The status text
        // is redisplayed at once so the title does not go blank after rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        // Check the launching intent for a track to auto-play.
        Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistLoadPending = false;

        // If the manager is not already loading: an expandable playlist is loaded through the
        // manager and gets a refresh action, while a plain playlist is built directly from four
        // resource arrays with repeat off and the stored shuffle mode.
        if (!Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599836393_21b5453e2b_track_types,
                    R.array.Shoutcastradio_1599836393_21b5453e2b_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                // True only when neither copy of the track-info flag is set. Then the load accepts
                // a saved playlist up to 24*60*60*1000 = 86,400,000 ms old; otherwise the maximum
                // age is 0.
                boolean loadFreshPlaylist = (!this.showingTrackInfo && !showingTrackInfo);
                loadPlaylist(loadFreshPlaylist ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAYLIST_DIR + "/radio_playlist_47";
                expander = expander.fromResources(this,
                        R.array.Shoutcastradio_1599836393_21b5453e2b_track_files,
                        R.array.Shoutcastradio_1599836393_21b5453e2b_track_titles,
                        R.array.Shoutcastradio_1599836393_21b5453e2b_track_descriptions,
                        R.array.Shoutcastradio_1599836393_21b5453e2b_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getCurrentPlaylistOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working, for example after recreation. Expandability is
            // recomputed only on a fresh start, since the saved bundle already restored it, and
            // the spinner is shown if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599836393_21b5453e2b_track_types,
                        R.array.Shoutcastradio_1599836393_21b5453e2b_track_files);
                refreshActionPending = playlistExpandable;
            }
            if (Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Insert an ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColor(-1);
    }

    /**
     * The share item is either pinned to the action bar with an icon or removed. The refresh item
     * is kept only when refreshActionPending, and it is stored in refreshMenuItem so the spinner
     * methods can expand and collapse its action view; a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOnActionBar) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. If the menu has not been created
     * yet, the request is remembered and onCreateOptionsMenu carries it out.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request even when there is no menu item, so a stale request cannot start
     * a spinner later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    /**
     * The dialog's scroll offset is read only while it is shown; otherwise no offset is stored and
     * onCreate restores 0. The keys here must match those read in onCreate, including
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Applies only to expandable playlists. If the manager reports EXPANDED, the playlist is
     * expanded again and nothing else happens; if it reports SAVED, the saved copy is reloaded
     * with a one-day maximum age. Any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position is saved at every pause so refreshPlaylistView can restore it later.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-reads the player type each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if needed. The pending flag covers the gap until
        // onServiceConnected, so repeated onStart calls bind only once.
        if (!serviceBound && !serviceBindingPending) {
            serviceBindingPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters and nulls
        // them, so each start/stop cycle registers exactly once. All three use
        // LocalBroadcastManager, so only broadcasts from this app's process arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // On a first start audioService is still null, so this returns at once and the connection
        // callback does the update.
        updatePlayerUI();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            if (!Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The service reference itself is kept until onDestroy; only the binding and the flags are
        // released here.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound    = false;
            serviceBindingPending = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling the cached views makes the next update look them up again and refresh the title
        // text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the pending item cleared so no callback tries to show a
        // dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primaryColor of -1 means no swatch colour, and the controls background is left as it is.
     * The secondary colour is then passed as the tint, and -1 there falls back to the theme
     * colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(secondaryColor);
    }

    /**
     * Managed-dialog ids for onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * TRACK_INFO_DIALOG inflates its view into trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children; OK and cancel both clear showingTrackInfo.
     * GET_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // removeDialog discards the cached managed dialog, so the next
                            // showDialog builds a fresh one and runs onPrepareDialog again.
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog, each section (artist, album, year, station
     * status, description) shows its heading, divider and text only when the value is non-empty,
     * and otherwise hides all three. For the progress dialog, it starts the lookup that will later
     * replace it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title falls back to a fixed "no title" string rather than
                    // hiding the row.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // text; scrolling earlier would be clamped to the still-empty content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG:
                // Captured as a final local variable so the callbacks below keep the item even
                // after the field is cleared.
                final AudioItem item = gettingTrackInfoItem;
                if (item == null) {
                    // Nothing to look up; dismiss the progress dialog.
                    if (handler != null) {
                        // The removal is posted so it runs after the show already in progress,
                        // rather than while the dialog is being prepared.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }
                if (item.type.isLiveStream()) {
                    // Don't query a stream that already failed last time.
                    if (!isNewLastBad(item.uri)) {
                        showTrackInfo(item, StationInfo.empty());
                        break;
                    }

                    gettingTrackInfoItem = item;
                    // Lookup of station info for a stream. A null or empty result records the URI
                    // in lastBadHtml so the next request for it is skipped, and the dialog is
                    // shown either way.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                        // onStationInfo follows with null, which records the URL.
                        @Override
                        public void onError(String url, int code) {
                        }

                        @Override
                        public void onStationInfo(StationInfo info) {
                            if (info == null || info == StationInfo.empty()) {
                                lastBadHtml = item.uri;
                            }
                            showTrackInfo(item, info);
                        }
                    });
                    trackInfoTask = streamInfoTask;

                    streamInfoTask.execute(item.uri);
                } else {
                    gettingTrackInfoItem = item;
                    // Tag callback shared by the asset and remote lookups. Fields are assigned on
                    // the main thread through the handler: the title falls back to the item title
                    // when tags or their title are missing, artist, album and year become empty
                    // when tags is null, and the station status is always empty for files.
                    TrackInfoCallback tagListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo tags) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0
                                                ? tags.title : item.title;
                                        trackInfoArtist = tags != null ? tags.artist : "";
                                        trackInfoAlbum = tags != null ? tags.album : "";
                                        trackInfoYear = tags != null ? tags.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are relative to the playlist folder when one is set. For
                    // example, folder "f" and URI "a.mp3" open "f/a.mp3", while an empty folder
                    // opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String folderPath = playlist.folder;

                            if (folderPath != null && !"".equals(folderPath)) {
                                filename = folderPath + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                final Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                };
                                handler.post(r);
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(tagListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * The lookup state is cleared at once on the calling thread, and all dialog work is posted to
     * the main thread, replacing the progress dialog with the filled info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    fillTrackInfo(item, stationInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewLastBad(item.uri);
                }
            });
        }
    }

    /**
     * With station info (compared by reference against the empty sentinel), the title becomes the
     * item title, two line separators and the current song when one is known, and the status lists
     * five lines: online or offline (status not 0 means online), current and unique listeners,
     * peak, maximum and bitrate. Without it, only the title is set. Artist, album and year are
     * cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, StationInfo stationInfo) {
        String status;
        if (stationInfo != null && stationInfo != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stationInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stationInfo.getSongTitle()
                    : item.title;
            status = getString(stationInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(stationInfo.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(stationInfo.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(stationInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false, such as the shuffle items, still pass the item on to
        // super.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // the same row.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // See if there's a valid audio URL in the service. If not, and
                // if there's a playlist, get the URL from the playlist.
                String nowPlaying = "";
                // Share text preference: the service's now-playing title (unless it is the "no
                // track" text) followed by the URI for remote items; otherwise the activity's
                // current playlist item; otherwise a generic message built from the accent
                // colour's label.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    nowPlaying = buildShareText(item2);
                }
                if (nowPlaying.length() == 0) {
                    String accentColorName = ColorUtils.getLabel(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, accentColorName);
                }
                // Send the Intent
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(send);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Start playing the track at the given index.
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The index is set on the playlist before the adapter lookup, so it changes even when the
        // method then returns early because there is no item or no service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selectedItem == null || audioService == null) {
            return;
        }
        // The service is given this playlist and told not to auto-start before the play intent
        // carries the chosen index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent serviceIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);

        startService(serviceIntent);
        // Reset the track title view. This will refresh the text and
        // allow marquee to start all over at the beginning.
        trackTitleView = null;
        // When not bound, the play intent is reused for binding so the connection callback
        // refreshes the UI; when bound, the UI is refreshed directly.
        if (!serviceBound) {
            serviceBindingPending = true;
            this.bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUI();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION from a row that is being removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry encodes the action in its group id and the row position in its item id;
     * onContextItemSelected decodes both. Track info (group 6) appears only for an existing item,
     * and the ringtone entry also requires a cellular radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasCellularRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an entry that
        // does not belong to a row and goes to super.
        int audioItemIndex = item.getItemId();

        if (audioItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 first make sure the app may write system settings, then continue with
            // the storage permission; both steps carry the same request code and row.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_RINGTONE_PERMISSION_REQUEST, audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, audioItemIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, audioItemIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, audioItemIndex);
                    }
                }
                break;

            case 4:
                AudioItem audioItem = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(audioItemIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildShareText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String accentColorName = ColorUtils.getLabel(this, accentColor);
                                nowPlaying = getString(R.string.listening_to, accentColorName);
                            }
                            // Send the Intent
                            Intent send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            startActivity(send);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(audioItemIndex);
                    if (audioItem2 != null) {
                        this.gettingTrackInfoItem = audioItem2;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Download, then play. Two separate request codes keep the play and load
            // PendingIntents from replacing each other, since PendingIntents that differ only in
            // extras are treated as the same. The bound cache service is used when available;
            // otherwise a DOWNLOAD intent carrying the play PendingIntent starts it.
            case 11: {
                // Download the track, then play it.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(audioItemIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", audioItemIndex);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }
                        Intent loadIntent = Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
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

            // Download only: the bound cache service is used if present, otherwise a DOWNLOAD
            // intent with AUTOPLAY false is sent.
            case 12: {
                // Download the track only.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(audioItemIndex);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(downloadItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(audioItemIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrack(audioItemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) act only when the row is the service's current track on
            // this same playlist, so another list's playback is never touched.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Resets a row's saved progress to 0. If the row is playing, playback is stopped
            // first. The list is refreshed only when something actually changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(audioItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(audioItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(audioItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Removes the cached file for the row, through the bound cache service or, when not
            // bound, through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(audioItemIndex);
                    if (deleteItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.removeCachedFile(deleteItem.uri);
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

    private boolean canWriteSettings() {
        // From API 23 the grant must be checked at runtime; on earlier versions the manifest
        // declaration is enough, so the result is true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a radio, so the ringtone option stays
        // available.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Preconditions in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a cellular radio for ringtones only. When they all pass, SetRingtoneService
     * receives the item, the playlist folder and the sound type; each failure shows its own toast.
     */
    private void setAsSound(int index, int which) {
        if (isExternalStorageMounted()) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;

            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                if (!audioItem.type.isLiveStream()) {
                    if (which != RingtoneManager.TYPE_RINGTONE || hasCellularRadio()) {

                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                        serviceIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsSound; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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
     * True only when the service exists and holds a playlist that isSameAs this activity's; most
     * UI updates depend on it.
     */
    private boolean isQueueActive() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean serviceValid) {
        // The pause button shows only while playing this activity's queue, otherwise the play
        // button, so exactly one is visible once both are found. For example, playback of another
        // playlist still shows play.
        boolean showPlaying = (serviceValid && isQueueActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded so it can be saved across recreation and compared with the "no
        // track" text in the receiver.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                (new File(audioCacheService.getFilePath(fileName))).exists();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Repeats every 1000 ms while the service is playing and stops rescheduling once it is not. A
     * seek bar, when present, is updated too and carries the loop; otherwise only the time text is
     * updated, and a position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            // If we're updating the full-size player, update the seek bar.
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();

                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }
                // Schedule another update, if we're playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            int seekPosition = audioService.getPosition();

            if (seekPosition != -1) {
                setTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onClick(View source) {
        if (source == null) {
            return;
        }
        switch (source.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.prev:
                // Previous and next go through the service only while it plays this queue;
                // otherwise only the local playlist position moves and the list is redrawn,
                // without starting playback.
                if (isQueueActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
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
                if (isQueueActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE using the effective
            // mode from getCurrentPlaylistOrder.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistOrder();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode;

                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast for each step. Without a playlist, the cycle starts from OFF.
                repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Builds the title followed by whichever of artist, album and year are present, inside
     * parentheses and separated by commas, then a space and the URI for remote items. For example,
     * title "Song", artist "A" and year "1999" with no album give "Song (A, 1999)". Without a
     * title the URI is used. The result is always wrapped in the "listening to" format, even when
     * empty.
     */
    private String buildShareText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Screen rotation at creation time, -1 until onCreate reads it.
     */
    private int displayRotation = -1;

    /**
     * Builds an empty template playlist with the same folder, source, modes and id as the direct
     * build in onCreate, and hands it to the manager through its static slot. The intent carries
     * the four resource array ids and the file name, and asks the manager to save after expanding.
     * The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.folder = PLAYLIST_DIR + "/radio_playlist_47";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getCurrentPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599836393_21b5453e2b_track_files);
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599836393_21b5453e2b_track_titles);
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599836393_21b5453e2b_track_descriptions);
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599836393_21b5453e2b_track_types);
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // Go ahead and display a spinner
        startRefreshSpinner();
    }

    /**
     * True when the URL is non-null and differs from the last failed stream URL; a null URL counts
     * as not new.
     */
    private boolean isNewLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies playlist manager results. Load and expand replace the activity's playlist with the
     * manager's copy, set repeat to OFF and the stored shuffle mode, sync the service queue and
     * the list, and only a load saves again, because expansion already saves. A failed load falls
     * back to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist against the previous one: the service is updated when it has none or
                // was playing this list.
                boolean autoStart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistOrder();
                Playlist loadedPlaylist = Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateQueue(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUI();
                    if (audioService != null) {
                        if (isQueueActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (timeBlinker != null) {
                                    timeBlinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoStart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistOrder();
                Playlist loadedPlaylist = Shoutcastradio_1599836393_21b5453e2b_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateQueue(playlist);
                    refreshPlaylistView();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599836393_21b5453e2b.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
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

    private AudioCacheService audioCacheService;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the player controls, but only while the service is playing
     * this activity's playlist. Every state change ends by redrawing the list so row indicators
     * follow the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to updates if something is playing.
            if (!isQueueActive()) {
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show the pause button and start the time blinking. Paused
                // shows play and stops the blinking. Stopped resets the seek bar and time, keeps
                // blinking and blanks the title unless it already reads "no track".
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUI();
                        updatePlayButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.stop();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Update the visible list, if there is one.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition;

                    // A missing position extra counts as 0, which shows "0:00".
                    seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition;

                    seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the "no track" text. A real title arriving while stopped
                // is blanked if some other status is already shown, matching the Stopped handling
                // above.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else {
                    // If the active audio item is stopped and a status other
                    // than "no track" is shown, show an empty title instead.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the cache settings and the playback
     * state. The activity field must be set before execute because it is used without a null
     * check. The loop checks isCancelled on every row, and the result says whether any entry
     * changed, which onPostExecute uses to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Shoutcastradio_1599836393_21b5453e2b activity;

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }
            boolean keepCached = CacheSettings.isCacheEnabled();
            boolean resumeDownloading = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                boolean currentTrackSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, an empty item stands in for the current
                // track so no row matches it.
                AudioItem currentTrack = currentTrackSame ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int n = activity.playlist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        boolean itemIsCurrentTrack = audioItem.isSameAs(currentTrack);

                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A pinned entry is unpinned when caching is off or its file is gone.
                            // An unpinned downloaded entry is pinned if it can be kept, or
                            // otherwise reset to NONE.
                            if (cacheItem.pinned) {
                                if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, queued entries are downloaded again unless
                            // they are live streams. Entries marked PLAYING or STREAMING that are
                            // not the service's current track are set to STOPPED.
                            if (resumeDownloading && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!currentTrackSame || !itemIsCurrentTrack) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's entry reflects the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (currentTrackSame && itemIsCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // No audio service is running. We can still clean up the cache.
                int n = activity.playlist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.uri;

                        if (activity.audioCacheService.isInCache(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.pinned) {
                                if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; the list is redrawn only when not cancelled, something
            // changed and the view still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Installs a new playlist in the service while keeping the playing track selected. Both
     * callers assign the new list to the playlist field first, so the check below compares the
     * service's list with the new one. If the service holds an unrelated list, nothing changes;
     * otherwise the service's playback state is copied and the new list is handed over.
     */
    private void updateQueue(Playlist updated)
    {
        if (audioService != null && updated != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {

                if (!current.matches(playlist)) {
                    if (!current.isSameAs(updated)) {
                        return;
                    }
                    // See if the currently-selected index has our
                    // currently-playing item.
                    int currentIndex = current.getCurrentIndex();
                    // If the service's current index does not point, in the new playlist, at the
                    // item it is playing, look that item up in the new playlist instead.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(updated.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            // First look for a full match, then a URL match.
                            currentIndex = updated.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = updated.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (updated.isValidIndex(currentIndex)) {
                        updated.setCurrentIndex(currentIndex);
                    }
                }
                updated.playbackState = audioService.getState();
            }
            // Set the new playlist in the queue.
            audioService.setPlaylist(updated);
            audioService.playerType = 3;
        }
    }
}
