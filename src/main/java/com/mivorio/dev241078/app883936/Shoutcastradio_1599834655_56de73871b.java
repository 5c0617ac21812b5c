/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService that it reaches by direct calls and by start intents. The playlist
 * comes either straight from resource arrays or, when it can be expanded, from a separate playlist
 * manager service that loads, expands and saves it and reports back through local broadcasts.
 * Playback state reaches the UI through AudioServiceReceiver broadcasts and a self-rescheduling
 * progress runnable, while the activity's playlist object is shared with the service whenever both
 * refer to the same list. Long-pressing a row opens a context menu whose choices show track
 * metadata in managed dialogs, share a track, or set it as ringtone, notification or alarm after a
 * write-settings and storage-permission flow. Binding, receivers and the saved playlist follow
 * onStart and onStop, and dialog, title and refresh-spinner state is carried across recreation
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
 * The activity is its own click listener for the control buttons and, through the PlaylistAdapter
 * constructed in updateRecyclerView, its own row-click and context-menu listener, so onClick,
 * onItemClick and onCreateItemContextMenu all run on this instance.
 */
public class Shoutcastradio_1599834655_56de73871b extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Shared by all instances of this activity.
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Reachability is decided by the static checker shared by every instance of this activity,
     * queried with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Returns the class names held in the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Toolbar
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    private static boolean firstRun = true;

    /**
     * The resource ID of the current theme, resolved in {@link #onCreate(Bundle)} while it is -1.
     */
    int themeResId = -1;

    // Request codes
    private static final int MY_PERMISSIONS_SAVE_RINGTONE = 1;
    /**
     * These three codes serve twice: as the kind of sound chosen in the context menu and as the
     * request code passed to requestPermissions, so setMediaWithPermission and
     * onRequestPermissionsResult map each back to a RingtoneManager type (1 ringtone, 2
     * notification, 3 alarm).
     */
    private static final int MY_PERMISSIONS_SAVE_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_SAVE_ALARM = 3;
    /**
     * Passed to startActivityForResult when opening the system write-settings screen;
     * onActivityResult matches on it to resume the pending ringtone request.
     */
    private static final int SETTINGS_MODIFY_REQUEST_CODE = 50;

    // Dialog ids
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
     * DIALOG_GETTING_TRACK_INFO is the progress dialog that starts the metadata task,
     * TRACK_INFO_DIALOG shows the result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Members used during permissions dialog
    private int pendingRingtoneType = -1;
    /**
     * Together with pendingRingtoneType this remembers which track and sound kind to set while a
     * permission dialog or the settings screen is open; -1 in either means nothing is pending, and
     * every exit path resets both.
     */
    private int pendingTrackIndex = -1;

    // Members used for audio playback
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for the control icons and text; applyToolbarTheme replaces it from the toolbar theme or
     * the swatch colour.
     */
    private int accentColor = 0xdfffffff;
    private int accentColorDark = 0xdfffffff;

    /**
     * The list being shown; it can be replaced by the service's own instance on connection or by
     * the manager's loaded playlist, after which the adapter and service are pointed at the new
     * object.
     */
    private Playlist playlist;
    /**
     * Saved in the instance bundle so a recreated activity keeps knowing that the playlist comes
     * from the manager rather than directly from resources.
     */
    private boolean playlistExpandable; // Used when the playlist is built dynamically.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item; expandRefreshAction and
     * collapseRefreshAction do nothing to the menu while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks there keep a second onStart from registering a duplicate.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled in by audioConnection when the bind completes and cleared in onDestroy; nearly every
     * playback path tests it for null first because it is absent until binding finishes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private boolean cacheBound;
    /**
     * serviceBound is true between onServiceConnected and unbinding; bindPending is set as soon as
     * bindService is called so onStart does not start a second bind while the first is still
     * connecting.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Cancelled and dropped in onStop so no reconciliation result arrives for a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Members used for showing information about the selected track.
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings below are set by onTrackInfoLoaded and read by onPrepareDialog; a
     * null or empty value hides that row's heading, separator and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Last text passed to setTrackTitle; saved and restored so the title survives recreation, and
     * compared with the no_track string to decide when a stopped state may clear it.
     */
    private String statusText;
    /**
     * Compared against an item's URI by isNotLastBad; a live stream whose URI equals this value is
     * shown without requesting station metadata.
     */
    volatile String lastBadHtml;
    /**
     * Metadata task currently running, if any; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose metadata is being fetched; a non-null value saved in the bundle tells onCreate
     * that the info flow was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * True while the track-info dialog is open; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * Request to play the first track once both playlist and service exist; onCreate clears it and
     * the connection and updateRecyclerView consume it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; played once when the
     * service connects or the list is built, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /** True when the options menu should offer the refresh action. */
    private boolean needRefreshAction;

    /** True when the refresh progress should be shown but the refresh menu item does not exist yet. */
    private boolean progressStarted;

    /**
     * View references below are looked up lazily and re-looked up when null; onStop nulls the
     * title and seek bar so they are found again afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Reconciles cache entries for every playlist track with the files on disk and, when the
     * service is bound, with the live playback state, on a background thread. doInBackground
     * returns whether any entry changed, and onPostExecute uses that to redraw the list once
     * instead of after every entry.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Without both a playlist and a cache service there is nothing to compare, so the task
            // reports no change.
            boolean changed = false;
            if (playlist == null || cacheService == null)
            {
                if (playlist != null)
                {
                    AudioCacheService cs = cacheService;
                }
                return Boolean.valueOf(changed);
            }
            // Files are only kept pinned or marked downloaded when this setting is on; with it off
            // every pinned or downloaded entry is demoted below.
            boolean deleteOnExit = CacheSettings.isCacheEnabled();
            boolean downloadOnAdd = CacheSettings.isAutoDownloadEnabled();

            // Use the file system to determine the cache state of each track.
            if (audioService != null)
            {
                // Playing-state fixes apply only when the service holds this same playlist;
                // otherwise the empty item makes currentTrack false for every row.
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                AudioItem currentItem = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount; ++i)
                {
                    // Checked per track so cancel(true) from onStop stops the loop at the next
                    // row.
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem track = playlist.getItem(i);
                    // Null items are skipped and their entry left untouched.
                    if (track == null) continue;
                    String fileName = track.uri;
                    boolean currentTrack = track.isSameAs(currentItem);
                    // Only tracks that already have a cache entry are checked against disk;
                    // uncached tracks fall through to the playing-state update only.
                    if (cacheService.isInCache(fileName))
                    {
                        CacheItem entry = cacheService.getCacheItem(fileName);
                        // A pinned entry stays pinned only when caching is enabled, it has a
                        // non-empty file name and that file exists; for example a pinned entry
                        // whose file was deleted is unpinned and counted as a change.
                        if (entry.pinned)
                        {
                            boolean pinned = deleteOnExit && cacheService != null &&
                                    entry.fileName != null && entry.fileName.length() > 0 &&
                                    new File(cacheService.getFilePath(entry.fileName)).exists();
                            if (!pinned)
                            {
                                cacheService.setPinned(fileName, false);
                                changed = true;
                            }
                        }
                        else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // An unpinned DOWNLOADED entry is pinned when its file is present, or
                            // reset to NONE when it is not; both outcomes count as a change.
                            boolean downloaded = deleteOnExit && cacheService != null &&
                                    entry.fileName != null && entry.fileName.length() > 0 &&
                                    new File(cacheService.getFilePath(entry.fileName)).exists();
                            if (downloaded)
                            {
                                cacheService.setPinned(fileName, true);
                            }
                            else
                            {
                                // File not found in cache directory, so update cache item.
                                cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // The status is read from the entry object fetched at the top of this row.
                        CacheItem.CacheState status = entry.state;
                        // With auto-download on, a queued entry starts downloading only for
                        // downloadable tracks that are not live streams; this does not mark the
                        // list as changed.
                        if (downloadOnAdd && status == CacheItem.CacheState.QUEUED)
                        {
                            if (track.isDownloadable() && !track.type.isLiveStream())
                            {
                                cacheService.downloadFile(track.uri);
                            }
                        }
                        // The cache thinks the track is playing, but it is not the service's current track.
                        else if ((status == CacheItem.CacheState.PLAYING ||
                                status == CacheItem.CacheState.STREAMING) &&
                                (!currentPlaylist || !currentTrack))
                        {
                            // An entry still marked PLAYING or STREAMING for a track the service
                            // is not playing from this playlist is set to STOPPED.
                            cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                    // For the service's current track the entry is overwritten with the real
                    // state: STREAMING or PLAYING while playing, PAUSED while paused; in any other
                    // state the continue skips marking a change.
                    if (currentPlaylist && currentTrack)
                    {
                        // Update the current track with the service's actual state.
                        if (audioService.isPlaying())
                        {
                            if (audioService.isStreaming())
                            {
                                cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                            }
                            else
                            {
                                cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                            }
                        }
                        else if (audioService.isPaused())
                        {
                            cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                        }
                        else continue;
                        changed = true;
                    }
                }
            }
            else
            {
                // Audio service is not available, so only check the files.
                int trackCount = playlist.size();
                // Without a bound service only the disk check runs, so stale PLAYING or STREAMING
                // states are left as they are.
                for (int i = 0; i < trackCount; ++i)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    AudioItem track = playlist.getItem(i);
                    if (track == null) continue;
                    String fileName = track.uri;
                    boolean updated = false;
                    if (cacheService.isInCache(fileName))
                    {
                        CacheItem entry = cacheService.getCacheItem(fileName);
                        if (entry.pinned)
                        {
                            boolean pinned = deleteOnExit && cacheService != null &&
                                    entry.fileName != null && entry.fileName.length() > 0 &&
                                    new File(cacheService.getFilePath(entry.fileName)).exists();
                            if (!pinned)
                            {
                                cacheService.setPinned(fileName, false);
                                updated = true;
                            }
                        }
                        else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean downloaded = deleteOnExit && cacheService != null &&
                                    entry.fileName != null && entry.fileName.length() > 0 &&
                                    new File(cacheService.getFilePath(entry.fileName)).exists();
                            if (downloaded)
                            {
                                cacheService.setPinned(fileName, true);
                            }
                            else
                            {
                                // File not found in cache directory, so update cache item.
                                cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                        // The per-row flag is folded into the overall result; this branch never
                        // calls the playing-state updates.
                        if (updated)
                        {
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread; the list is redrawn only if the task was not cancelled and at
            // least one entry changed.
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Used when the app cannot yet write system settings: the requested sound kind and track are
     * remembered, and the dialog either opens the system write-settings screen or clears them. The
     * settings screen returns through onActivityResult with SETTINGS_MODIFY_REQUEST_CODE, which
     * re-checks the permission and continues with setMediaWithPermission.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this
                        // application's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                        startActivityForResult(intent, SETTINGS_MODIFY_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    // The negative button and any other choice abandon the request the same way as
                    // cancelling the dialog.
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(this.getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Builds "radio_event" by lower-casing "Radio" and appending "_event".
     */
    private static String getRadioEventName()
    {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Derives the accent colour and tints the play, pause and stop icons and the title and time
     * text with it. An argument of -1 means "take the primary colour of the toolbar theme"; any
     * other value is used as the accent directly.
     */
    private void applyToolbarTheme(int primaryColor)
    {
        // If the toolbar_theme attribute is missing (id 0) while -1 was passed, accentColor keeps
        // whatever value it already had.
        if (primaryColor == -1)
        {
            int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
                accentColor = primaryColor;
            }
        }
        else
        {
            accentColor = primaryColor;
        }

        // The dark accent starts equal to the accent and is replaced by the toolbar theme's
        // secondary colour when that theme exists.
        accentColorDark = accentColor;
        int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0)
        {
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId), accentColor);
        }

        // Play button.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            // SRC_IN keeps the icon's shape and alpha and replaces its colour with the accent.
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button.
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Title.
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }

        // Time.
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(accentColor);
        }

        // Stop button.
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, which can
     * be different objects, then stores the mode name under PLAYLIST_MODE so getPlaylistMode
     * returns it first from then on. A non-empty message is shown as a toast; null or empty shows
     * nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getPlaylistMode call sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: the service is told through
     * setRepeatMode, the local playlist field is set, the name is stored under REPEAT_MODE, and a
     * non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Validates the request in order (storage mounted, playlist present, valid index, not a live
     * stream, ringtone only on telephony devices); each failure shows a long toast and returns.
     * When all pass, SetRingtoneService is started with the item, the playlist's folder and the
     * RingtoneManager type.
     */
    private void setRingtone(int selectedItemIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            // getRingtoneTypeName throws for a type other than ringtone, notification or alarm, so
            // callers pass one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(selectedItemIndex))
        {
            item = playlist.getItem(selectedItemIndex);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones are refused only when the device reports no phone radio; notification and
        // alarm sounds pass this check.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
        i.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        i.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * A {@link BroadcastReceiver} to receive broadcasted intents from the
     * {@link AudioService AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored unless the service's playlist is this activity's playlist, so
         * another screen's playback does not change these controls. STATE_CHANGED,
         * POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED update the UI and return; ERROR shows its
         * message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String message;
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf rejects any
                // other string.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing a track resets the position to 0:00, shows the pause button and
                    // stops any blinking left from a paused state.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // On stop the title is cleared unless it already shows the no_track text,
                    // which is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title and time from the service and restarts the progress
                    // runnable when playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Pausing shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn so per-row playing indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and is shown both on the seek bar and as
                    // formatted time; without a seek bar only the time text changes.
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setTimeCurrent(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; a real text is blanked
                // when the service is stopped and the current title is something other than
                // no_track.
                if (message != null && message.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        message = "";
                    }
                }
                else
                {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
                return;
            }
            // Only the ERROR action reaches this branch; a TRACK_CHANGED broadcast ends the method
            // without changing anything.
            if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action))
            {
                message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * True when the service is bound, this activity has a playlist and the service holds the same
     * playlist by isSameAs; it does not look at whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so onSaveInstanceState
     * still saves it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The blink may have left the time invisible, so stopping it also makes the view visible
     * again; nothing happens until timeCurrentView has been looked up.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then resets both progress and time text to
     * zero.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist one of three
     * ways: ask the manager to load a saved expandable playlist, build a fixed one from resource
     * arrays, or wait for a manager that is already busy. Theme colours and the rotation are set
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1599834655_56de73871b_activity_title);

        // The stub becomes the radio control bar; setInflatedId(-1) leaves the inflated layout's
        // own id unchanged, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play.
        if (playButton == null)
        {
            // Buttons are looked up only if not already cached, and each click is routed to
            // onClick on this activity.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        // Pause.
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Stop.
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme id is resolved once per instance and later used for the share fallback label.
        if (themeResId == -1)
        {
            themeResId = ColorUtils.getDefaultColor(this);
        }

        boolean trackInfoShown;
        if (savedInstanceState != null)
        {
            // Restores the fields written by onSaveInstanceState under the same keys.
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShown;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved in-progress item also counts as showing track info, which later makes the
            // playlist load use a maximum age of 0 instead of a day.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                trackInfoShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restores whether the refresh spinner was wanted before the menu existed, so
            // onCreateOptionsMenu can start it again.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoShown = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreation after rotation does not
        // auto-play the track a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Shoutcastradio_1599834655_56de73871b_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the playlist must be expanded is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599834655_56de73871b_track_types,
                    R.array.Shoutcastradio_1599834655_56de73871b_track_files);

            if (playlistExpandable)
            {
                // Expand playlist.
                needRefreshAction = true;
                // The maximum age passed to the manager is 86,400,000 ms, that is 24 hours, when
                // no track info was shown or pending, and 0 otherwise.
                loadPlaylist(!showingTrackInfo && !trackInfoShown ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built here synchronously from the file, title,
                // description and type arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599834655_56de73871b/radio_playlist_31";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Shoutcastradio_1599834655_56de73871b_track_files,
                        R.array.Shoutcastradio_1599834655_56de73871b_track_titles,
                        R.array.Shoutcastradio_1599834655_56de73871b_track_descriptions,
                        R.array.Shoutcastradio_1599834655_56de73871b_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, which the manager and the service use
                // to recognise this playlist.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                updateRecyclerView();
            }
        }
        else
        {
            // The playlist manager is loading or has loaded the playlist.
            if (savedInstanceState == null)
            {
                // On a fresh start the flags are recomputed from resources; on recreation the
                // values restored from the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599834655_56de73871b_track_types,
                        R.array.Shoutcastradio_1599834655_56de73871b_track_files);
            }
            // The manager is mid-expansion, so the refresh spinner is shown, or deferred until the
            // menu exists.
            if (Shoutcastradio_1599834655_56de73871b_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show content advertisement.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Remembers the display rotation at creation time.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 makes the accent come from the toolbar theme until a swatch colour arrives in
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the superclass signals a delayed ad load, the content ad is loaded into the same layout
     * as in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * The same click listener serves OK and Cancel, so listeners tell them apart by the which
     * argument; the cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String text,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Writes the keys onCreate reads back; the in-progress item is stored only when present.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured only while the dialog is open and its scroll
        // view exists; otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists are refreshed when the activity comes back from being stopped: an
     * EXPANDED status requests a fresh expansion, a SAVED status reloads the saved file with the
     * 24-hour maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599834655_56de73871b_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Playlist is already expanded, so just update.
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds to the audio service with a START intent and player type 3 unless already bound or
     * binding, registers the audio, ringtone and playlist-manager receivers for the actions they
     * handle, and refreshes the playback UI.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is read on every start so changes made elsewhere take effect
        // when returning.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            // Marked before bindService so a repeated onStart before the connection arrives does
            // not bind again.
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // Local broadcasts stay inside this process; the filter matches every action
                // handled in AudioServiceReceiver.onReceive.
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            // Covers every action sent by the playlist manager; PLAYLIST_SAVED is received but
            // leads to no work.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The list scroll position and current track are saved on every pause, so restoreListPosition
     * can use them when the list is rebuilt.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the cache sync task, unbinds the service and unregisters the
     * receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1599834655_56de73871b_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            // The flags are cleared here because the connection callback is not called for an
            // explicit unbind, so onStart can bind again.
            serviceBound = false;
            bindPending = false;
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

        // Dropping the cached title view makes the next updatePlaybackUi set the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;

        // Hide the busy progress animation.
        collapseRefreshAction();
    }

    /**
     * Cancels a running metadata task so its result cannot try to show a dialog after destruction,
     * and stops the blink timer before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Keeps or removes the share and refresh items according to showShareAction and
     * needRefreshAction; if the spinner was requested before the menu existed, it is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // Held so the spinner can later be expanded and collapsed on this item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;
        switch (item.getItemId())
        {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position before asking the manager for a new expansion,
                // which also shows the spinner.
                saveListState();
                expandPlaylist();
                getRadioEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            // Repeat choices are applied only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            // Share text prefers the service's now-playing text plus the URI of a remote item; for
            // example a remote current item with text "Song" gives listening_to("Song") followed
            // by a space and its URI. Without a service track it describes the playlist's current
            // item, and if still empty it names the app label.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, themeResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle choices leave isHandled false, so the superclass also receives the
                // item after the mode is changed.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.stop:
                // Stop is sent to the service as a start intent with its stop action; nothing
                // happens while unbound.
                if (audioService != null)
                {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                isHandled = true;
                break;
            default:
                break;
        }
        if (!isHandled)
        {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * A primary colour other than -1 becomes the control bar background; the foreground colour
     * goes to applyToolbarTheme, where -1 again means "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout the superclass installs before the view lookups in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1599834655_56de73871b_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Runs before each showing of a managed dialog. For TRACK_INFO_DIALOG it copies the stored
     * metadata strings into the inflated view; for DIALOG_GETTING_TRACK_INFO it starts the
     * metadata task matching the item type, whose result arrives in onTrackInfoLoaded.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                // Filling is skipped unless the dialog is marked as showing and its view was
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title is replaced by the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field controls three views together (heading, separator line
                    // and text), all shown when the value is non-empty and all gone otherwise;
                    // album, year, station and description follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The station block is the multi-line text built in onTrackInfoLoaded, empty
                    // for non-stream tracks.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutCastHeading != null)
                        {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null)
                        {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastTextView != null)
                        {
                            shoutCastTextView.setText(trackInfoShoutcast);
                            shoutCastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutCastHeading != null)
                        {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null)
                        {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastTextView != null)
                        {
                            shoutCastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the newly set description
                                // has been laid out; scrolling straight away would be limited by
                                // the old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;
                // With no item to query, the progress dialog is removed and an error toast shown
                // in a posted runnable, after preparation has finished.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Shoutcastradio_1599834655_56de73871b.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    break;
                }
                // Check for live stream.
                if (item.type.isLiveStream())
                {
                    // A live stream whose URI equals lastBadHtml, or a null URI, skips the network
                    // request and shows the dialog with empty station info.
                    if (!isNotLastBad(item.uri))
                    {
                        // Skip requesting metadata for a link that failed before.
                        onTrackInfoLoaded(item, StationInfo.empty(), null);
                        break;
                    }
                    trackInfoItem = item;
                    // The listener receives the stream task's result for this item; the task is
                    // kept in trackInfoTask so cancelling the progress dialog can stop it.
                    StreamInfoTask.DownloadListener listener = new Shoutcastradio_1599834655_56de73871b$15(this, item);
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                }
                else
                {
                    trackInfoItem = item;
                    // Local and remote files deliver only tag data, so the station part is passed
                    // as StationInfo.empty().
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            onTrackInfoLoaded(item, StationInfo.empty(), info);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask fileTask = new AssetInfoTask(listener);
                        trackInfoTask = fileTask;
                        try
                        {
                            String url = item.uri;
                            // The asset path is the playlist folder plus the track URI; for
                            // example folder
                            // "Shoutcastradio_1599834655_56de73871b/radio_playlist_31" and URI
                            // "a.mp3" give ".../radio_playlist_31/a.mp3", while an empty folder
                            // uses the URI alone.
                            String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599834655_56de73871b/radio_playlist_31";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the handler below then clears the task state
                            // and shows the dialog without tags.
                            fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        onTrackInfoLoaded(item, StationInfo.empty(), null);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any non-asset, non-stream item is treated as remote and its tags are
                        // fetched from the URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds each managed dialog once; it is reused until removeDialog discards it, and
     * onPrepareDialog refreshes its contents every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(Shoutcastradio_1599834655_56de73871b.this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both closing paths clear showingTrackInfo so onSaveInstanceState
                                // records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(Shoutcastradio_1599834655_56de73871b.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next request builds a fresh one and starts a new task.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel async task that is getting the track metadata.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private SharedPreferences getAudioPreferences()
    {
        // All audio preferences (shuffle and repeat mode) live in one private preferences file
        // named after the audio activity.
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE name wins; without one the mode falls back to the playlist's, then
     * the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it
     * afterwards, then shows the refresh spinner. A playlist built from an expander with no track
     * arrays is handed over first as the template carrying folder, source, modes and id; the
     * finished list comes back with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent(
                "com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599834655_56de73871b_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599834655_56de73871b/radio_playlist_31";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        // The playlist travels through a static field of the manager, so it must be set before
        // startService for the manager to find it.
        Shoutcastradio_1599834655_56de73871b_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1599834655_56de73871b_track_files);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1599834655_56de73871b_track_titles);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1599834655_56de73871b_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1599834655_56de73871b_track_types);
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599834655_56de73871b_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        expandRefreshAction();
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMs)
    {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver start an expansion instead.
        Intent i = new Intent(
                "com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599834655_56de73871b_PlaylistManager.class);
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599834655_56de73871b_playlist.json");
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(i);
    }

    /**
     * Hands the current playlist to the manager through its static field, then starts the SAVE
     * action for the same JSON file name used by load and expand.
     */
    private void savePlaylist()
    {
        Intent i = new Intent(
                "com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599834655_56de73871b_PlaylistManager.class);
        i.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1599834655_56de73871b_playlist.json");
        Shoutcastradio_1599834655_56de73871b_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; callers pass track URIs.
     */
    private boolean isNotLastBad(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Called by the metadata tasks' listeners; clears the task fields at once and posts the UI
     * work, which removes the progress dialog, builds the dialog strings and shows
     * TRACK_INFO_DIALOG.
     */
    void onTrackInfoLoaded(final AudioItem item, final StationInfo info, final TrackInfo tags)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String stationText;
                    String eol = System.getProperty("line.separator");
                    // Station data is used unless info is null or is the object
                    // StationInfo.empty() returns, which non-stream lookups pass.
                    if (info != null && info != StationInfo.empty())
                    {
                        // With a current song the title becomes the item title, a blank line and
                        // the song; for example "Jazz FM" and "Blue" give "Jazz FM", empty line,
                        // "Blue".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + eol + eol + info.getSongTitle() : item.title;

                        // Station metadata table.
                        stationText = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
                        stationText += (getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + eol);
                        stationText += (getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)) + eol);
                        stationText += (getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)) + eol);
                        stationText += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        stationText = "";
                    }
                    trackInfoShoutcast = stationText;
                    // Tags are absent for live streams and failed lookups, which blanks artist,
                    // album and year so their rows are hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // A new result starts the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNotLastBad(item.uri);
                }
            });
        }
    }

    /**
     * On connection the service becomes reachable and the UI is synced from it. The activity's and
     * service's playlists are then reconciled, and any pending auto-play is started; disconnection
     * only clears the bound flag.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused service playing this playlist makes the elapsed time blink straight away.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's copy when it holds the same playlist.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launching intent takes precedence over
                // pendingAutoPlay, and both are cleared once played.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at the shared audio_cache.dat and merges in this
     * playlist's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599834655_56de73871b_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // cacheSession is dropped with the connection.
            cacheSession = null;
        }
    };

    /**
     * Receives the results of SetRingtoneService, registered in onStart for the RINGTONE_SET and
     * ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded playlist replaces the local
     * one, keeps the stored shuffle mode with repeat OFF, is handed to the service, and is shown;
     * NOT_LOADED falls back to expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before the field is replaced, so this compares the service with the old
                // playlist; a bound service without a playlist also counts as current.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Shoutcastradio_1599834655_56de73871b_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    onPlaylistChanged(playlist);
                    updateRecyclerView();
                    // A freshly loaded playlist is saved again right away through the manager.
                    savePlaylist();
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As on connection, a paused service on this playlist restarts the blinking
                    // time.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Shoutcastradio_1599834655_56de73871b_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    onPlaylistChanged(playlist);
                    updateRecyclerView();
                    if (isCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is collapsed even if the manager returned no playlist.
                collapseRefreshAction();
            }
            else if (!"com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev241078.app883936.Shoutcastradio_1599834655_56de73871b.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String playlistStatusName = intent.getStringExtra(
                        "com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                // Only the ERROR_EXPANDING status needs handling: it collapses the spinner started
                // by expandPlaylist.
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and it is
     * shown.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the row index saved by saveListState, or to row 0 when none was saved, in
     * preferences private to this activity.
     */
    protected void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is), and when a playlist exists also its
     * playback state name and current index.
     */
    protected void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * If the menu item exists its action view is expanded now; if not, progressStarted stays true
     * so onCreateOptionsMenu expands it once the item exists.
     */
    private void expandRefreshAction()
    {
        // Show the progress arc while the manager is loading.
        if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
        progressStarted = (refreshMenuItem == null);
    }

    private void collapseRefreshAction()
    {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        progressStarted = false;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onUserLeaveHint()
    { }

    /**
     * Builds the share sentence for one item: the title with any of artist, album and year in
     * parentheses, plus the URI for remote items. For example title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)"; an item with an empty title uses just its URI, or an
     * empty string.
     */
    private String getListeningToText(AudioItem item)
    {
        String itemText = "";
        if (item != null)
        {
            itemText = item.title;
            if (itemText != null && itemText.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemText = itemText + " (";
                    if (hasArtist)
                    {
                        itemText += artist;
                        if (hasAlbum)
                        {
                            itemText += ", " + album;
                        }
                        if (hasYear)
                        {
                            itemText += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            itemText += album;
                            if (hasYear)
                            {
                                itemText += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                itemText += year;
                            }
                        }
                    }
                    itemText += ")";
                }
                if (item.isRemote())
                {
                    if (itemText.length() > 0)
                    {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            }
            else
            {
                itemText = item.uri;
                if (itemText == null || itemText.length() <= 0)
                {
                    itemText = "";
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, restores the
     * scroll position, and then starts a pending auto-play if the service is free. Example: with
     * autoPlayTrack 2 and the service stopped, track 2 plays and autoPlayTrack becomes -1.
     */
    private void updateRecyclerView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599834655_56de73871b);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Playback is started only when the service is stopped, or paused on a different
                // playlist; a service playing, or paused on this playlist, is left alone.
                boolean restorePlayback = audioService.isStopped() ||
                        audioService.isPaused() && !isCurrent;
                if (restorePlayback) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                boolean restorePlayback = audioService.isStopped() ||
                        audioService.isPaused() && !isCurrent;
                if (restorePlayback) playTrack(0);
            }
            else
            {
                // Not spawning a play intent.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // A negative index is ignored.
        if (index < 0) return;
        playTrack(index);
        getRadioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Item ids carry the row index and group ids choose the action read back in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }
        AudioItem item;
        if ((item = playlist.getItem(index)) != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, matching the check in setRingtone.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Only a fully mounted, writable external storage counts as available.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Resumes the request paused by requestWriteSettings: if the settings permission is now held
     * and a request is pending, it continues to the storage permission step, otherwise the pending
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SETTINGS_MODIFY_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setMediaWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Continues a sound request once system settings may be written. Without storage permission it
     * shows a rationale dialog or asks directly, passing the sound kind as the request code so
     * onRequestPermissionsResult can resume; with permission it calls setRingtone at once and
     * clears the pending state.
     */
    private void setMediaWithPermission(int requestCode, int trackIndex)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // permission has not been granted yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is pressed, which is the value stored at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1599834655_56de73871b.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Callback is onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // permission has already been granted
            switch (requestCode)
            {
                // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types; any
                // other value does nothing.
                case MY_PERMISSIONS_SAVE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_SAVE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_SAVE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A granted result for one of the three sound codes sets that sound for the pending track;
     * denials and unknown codes only clear the pending state, which is reset after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_SAVE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MY_PERMISSIONS_SAVE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MY_PERMISSIONS_SAVE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void updatePlayButtons(boolean playing)
    {
        // The pause button is shown only when the caller reports playing and the service holds
        // this playlist; otherwise play is shown and pause hidden.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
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
     * Syncs title, elapsed time and play/pause buttons from the service, but only when it holds
     * this playlist. While playing it schedules progressUpdater one second later, which then keeps
     * rescheduling itself.
     */
    private void updatePlaybackUi()
    {
        if (audioService == null || !isCurrentPlaylistPlaying())
        {
            return;
        }
        if (audioService.hasCurrentTrack())
        {
            // The title is set only when the cached view was dropped (by onStop or playTrack), so
            // an error or status text set by a broadcast is not overwritten on every refresh.
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            // A position of -1 from the service is shown as 0:00.
            setTimeCurrent(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null)
            {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setTimeCurrent("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's current track
     * selected when the service holds an equivalent playlist.
     */
    private void onPlaylistChanged(Playlist newPlaylist)
    {
        // Callers have already stored newPlaylist in the playlist field, so the matches test
        // compares the service's playlist with the new one too.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing some other playlist is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept only if the new playlist holds the same
                    // item at that position; otherwise the item is searched by identity and then
                    // by URI. For example, if the current track moved from index 3 to 5, indexOf
                    // finds 5 and that becomes the current index.
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The item id is the row index given to menu.add; -1 and unknown groups go to the superclass,
     * and every handled group returns true even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        // Track info opens the progress dialog, whose onPrepareDialog starts fetching metadata for
        // the stored item.
        if (groupId == 6)
        {
            // Track info.
            if (playlist != null && (audioItem = playlist.getItem(index)) != null)
            {
                this.trackInfoItem = audioItem;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
            return true;
        }
        switch (groupId)
        {
            // Groups 1 to 3 first need permission to write system settings: with it they go to the
            // storage-permission step, without it to the settings dialog.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setMediaWithPermission(MY_PERMISSIONS_SAVE_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettings(MY_PERMISSIONS_SAVE_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setMediaWithPermission(MY_PERMISSIONS_SAVE_NOTIFICATION, index);
                    }
                    else
                    {
                        requestWriteSettings(MY_PERMISSIONS_SAVE_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setMediaWithPermission(MY_PERMISSIONS_SAVE_ALARM, index);
                    }
                    else
                    {
                        requestWriteSettings(MY_PERMISSIONS_SAVE_ALARM, index);
                    }
                }
                break;
            // Shares the row's listening_to text, or reports a missing item or playlist with a
            // toast.
            case 4:
                if (shareAllowed)
                {
                    Intent i = null;
                    if (playlist != null)
                    {
                        if ((audioItem = playlist.getItem(index)) != null)
                        {
                            String listenToText = getListeningToText(audioItem);
                            if (listenToText.length() == 0)
                            {
                                listenToText = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, themeResId));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, listenToText);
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
                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                break;
            // Builds a PLAY intent for this track and playlist, wraps it and a playlist LOAD
            // intent in PendingIntents, and hands them to the cache service so playback starts
            // once the download finishes. Each PendingIntent gets its own RequestCodes value so
            // the two do not replace one another.
            case 11:
                // Download, then play.
                if (playlist != null && (audioItem = playlist.getItem(index)) != null
                        && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    int startIntentId = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                            Shoutcastradio_1599834655_56de73871b_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                    }
                    Intent load = Shoutcastradio_1599834655_56de73871b_PlaylistManager.createLoadIntent(this,
                            "Shoutcastradio_1599834655_56de73871b_playlist.json");
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), load, 0));
                    PendingIntent startIntent = PendingIntent.getService(this, startIntentId, playIntent, 0);
                    // Without a PendingIntent for the play request nothing is downloaded and a
                    // toast reports the failure.
                    if (startIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    // A bound cache service is called directly; otherwise the same request is sent
                    // as a DOWNLOAD intent with autoplay set.
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri, false, true, startIntent);
                    }
                    else
                    {
                        Intent i = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                        i.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                        i.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", startIntent);
                        startService(i);
                    }
                    getRadioEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case 12:
                // Download only.
                if (playlist != null && (audioItem = playlist.getItem(index)) != null
                        && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Download-only uses the service directly when bound, or an intent with
                    // autoplay false.
                    if (cacheService == null)
                    {
                        Intent i = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                        i.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                        startService(i);
                    }
                    else
                    {
                        cacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null && (audioItem = playlist.getItem(index)) != null)
                {
                    cacheService.cancelDownload(audioItem.uri);
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both just play the row.
                playTrack(index);
                getRadioEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
            {
                // Remove from cache.
                if (audioService != null && playlist != null)
                {
                    boolean trackRemoved = false;
                    // For the row the service is playing from this playlist, playback is stopped
                    // before its cached progress is reset to 0; for other rows only the progress
                    // is reset, which needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        trackRemoved = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        trackRemoved = true;
                    }
                    // The list is redrawn only when something was actually reset.
                    if (trackRemoved)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                // Delete.
                if (playlist != null && (audioItem = playlist.getItem(index)) != null)
                {
                    // Deletion goes straight to the cache service when bound, otherwise through a
                    // DELETE intent.
                    if (cacheService == null)
                    {
                        Intent i = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", audioItem.uri);
                        startService(i);
                    }
                    else
                    {
                        cacheService.removeCachedFile(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Makes the index current in the local playlist, hands the playlist to the service and starts
     * its PLAY action for that index. The item is looked up through the adapter, and nothing is
     * sent when it returns none or the service is unbound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            startService(startIntent);
            // Cleared so updatePlaybackUi writes the new track's title instead of keeping the old
            // one.
            trackTitleView = null;

            // Bind to this service if we have not already done so.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getRingtoneTypeName(int type)
    {
        final int titleId;
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                titleId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                titleId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(titleId);
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible; stopTimeBlink makes it
     * visible again when the blinking ends.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself after 1000
     * ms while the service is playing, so updates stop by themselves after pause or stop; a
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int p;
                if (seekBar != null)
                {
                    if ((p = audioService.getPosition()) != -1)
                    {
                        seekBar.setProgress(p);
                        setTimeCurrent(TimeFormatter.format(p));
                    }
                    else
                    {
                        seekBar.setProgress(p);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    if ((p = audioService.getPosition()) != -1)
                    {
                        setTimeCurrent(TimeFormatter.format(p));
                    }
                    else
                    {
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        // Routes clicks on the control buttons by view id; play, pause and stop need the bound
        // service and are otherwise ignored.
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        // Play hands the playlist to the service and starts from the playlist's current index, or
        // 0 when there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getRadioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the list is redrawn, without
            // starting playback.
            if (isCurrentPlaylistPlaying())
            {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Next mirrors previous, advancing the local playlist with a MANUAL reason when the
            // service is on another playlist.
            if (isCurrentPlaylistPlaying())
            {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle toggle flips between SEQUENTIAL and SHUFFLE based on the stored mode and
            // toasts the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // starting from OFF when there is no playlist.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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
