/*
 * Shows a playlist of radio and audio tracks in a list with play, pause and stop controls, and
 * drives playback by sending intents to AudioService. The playlist is either built straight from
 * resource arrays or loaded, expanded and saved to a JSON file by Radio248439_PlaylistManager.
 * That manager hands the result back through a static slot and a local broadcast, which
 * PlaylistManagerReceiver picks up. onStart binds the audio service and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them. The receivers, the
 * service connection and the click handlers all share the playlist and audioService fields. Track
 * info and ringtone setting run as multi-step flows whose progress is kept in the pending* and
 * trackInfo* fields, so an activity rebuilt from the instance-state bundle can resume them.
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
 * Activity that owns the list, the control bar and the toolbar colours, and acts as its own click
 * and context-menu listener for the PlaylistAdapter rows, so clicks and menus on list rows come
 * back to this class's methods.
 */
public class Radio248439 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    private String statusText;
    private AudioService audioService;
    /**
     * Non-null only while registered with broadcastManager: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection's callbacks; audioCacheService is set at the same moment
     * it turns true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Radio248439.SetRingtoneReceiver ringtoneReceiver;
    private Radio248439.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Radio248439.CacheUpdateTask cacheTask;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be navigated to.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the text shown in track-info dialog 2. onSaveInstanceState writes
     * them to the bundle and onCreate reads them back, so the dialog can be refilled after
     * recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. It is saved as "GettingTrackInfo" so that a
     * recreated activity knows a lookup was in flight, and it is cleared when the fetch ends,
     * fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; it is set to null once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by isNewHtml; an item whose uri equals it skips the network lookup and
     * shows empty station info. It is volatile because task callbacks may touch it off the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that needs the manager service to expand
     * it; it gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the service connection start track 0 once both the playlist and
     * the service exist, then clear it; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands over a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress while the menu item does not yet exist;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; false makes onCreateOptionsMenu remove it.
     */
    private boolean needRefreshAction;
    /**
     * True while track-info dialog 2 is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and showTrackInfo and the tag callback set it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * -1 means no theme chosen yet; onCreate replaces it with ColorUtils.getDefaultColor, and
     * share fallbacks pass it to ColorUtils.getLabel.
     */
    int themeId = -1;
    /**
     * Request code of the ringtone action (1 ringtone, 2 notification, 3 alarm) waiting on a
     * permission; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index of the pending ringtone action, as
     * requestWriteSettingsPermission and checkPermissionAndSetRingtone store it; -1 means nothing
     * is pending.
     */
    private int pendingRingtoneType = -1;
    private PlayerType playerType;
    private Toast toast;
    private int primaryColor;
    private int secondaryColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound is true between onServiceConnected and onStop or onServiceDisconnected.
     * serviceBinding is true from bindService until onStop, so onStart does not issue a second
     * bind while one is under way.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Feature switches, all set true by the constructor, that decide which context-menu entries
     * are offered and which actions onContextItemSelected carries out.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareAsAction;
    /**
     * Visibility the progress ticker applies on its next tick; each tick flips it, so the time
     * text blinks.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; task callbacks post through it to touch dialogs and fields on that thread.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track to start from the "AutoPlayTrack" launch extra, or -1. It is read only on a fresh
     * start and reset to -1 as soon as it has been played, so rotation does not replay it.
     */
    private int autoPlayTrack;
    private int toolbarSwatchColor;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking of the time text through its runnable; started by startBlinking and
     * stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer progressTicker;
    /**
     * Refreshes the seek bar and time text from the service position and re-posts itself every
     * 1000 ms while the service reports playing.
     */
    private Runnable progressRunnable;

    /**
     * Lower-cases the fixed word before adding the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio248439_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Class names of possible parent activities come from the activity_000_classes string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * A negative position, such as -1 from a row that is no longer bound, is ignored; any other
     * position starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id encodes the action and its item
     * id carries the row position, which is how onContextItemSelected finds both the action and
     * the track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added for an invalid position or a missing playlist, so the menu stays empty.
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                // The track-info entry (group 6) is offered only when the item exists; a null item
                // gets just the generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony: hasPhoneService reports false only when the
            // telephony manager says the device has no phone type.
            if(this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, the saved ringtone action
     * resumes at the storage-permission step; if not, the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                    this.checkPermissionAndSetRingtone(this.pendingRequestCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }

        // The superclass always sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Single handler for the control-bar buttons, told apart by view id. Play, pause and stop act
     * only while the service is bound; a null view or an unbound service leaves the click with no
     * effect.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play hands this activity's playlist to the service first, so the started service
                // plays from this list even if it held another one.
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Starts at the playlist's current index, or 0 when no playlist exists; player
                    // type 3 is set both on the service field and in the intent.
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            } else if(id == R.id.prev) {
                // When the service is already playing this playlist, it moves to the previous
                // track itself; otherwise only the local cursor moves and the list is redrawn to
                // show the new current row.
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter1 = this.recyclerView.getAdapter();
                    if(adapter1 != null) {
                        adapter1.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }

                return;
            } else if(id == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }

                return;
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other
                // mode becomes SEQUENTIAL.
                if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }

                return;
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no
                // playlist the cycle starts from OFF, so the first press picks ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Carries out a context-menu choice. The item id is the row position saved by
     * onCreateItemContextMenu, and the group id picks the action; groups 1 to 19 that are handled
     * return true, and anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent share = null;
        // -1 is the id of menu items that carry no position, so those go to the superclass.
        if(index == -1) {
            return super.onContextItemSelected(item);
        } else {
            // Groups 1, 2 and 3 (ringtone, notification, alarm) need write-settings access. If it
            // is already granted, the flow goes on to the storage check; if not, the user is asked
            // first. The group number is reused later as the permission request code.
            switch(item.getGroupId()) {
            case 1:
                if(this.ringtoneAllowed) {
                    if(this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if(this.notificationAllowed) {
                    if(this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if(this.alarmAllowed) {
                    if(this.canWriteSettings()) {
                        this.checkPermissionAndSetRingtone(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if(this.shareAllowed) {
                    if(this.playlist != null) {
                        AudioItem sharedTrack = this.playlist.getItem(index);
                        if(sharedTrack != null) {
                            // Share text comes from describeTrack. If it is empty, a generic
                            // listening line naming the theme label is used instead; it is sent as
                            // plain text through ACTION_SEND.
                            String text = this.describeTrack(sharedTrack);
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.themeId)});
                            }

                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }

                    if(share != null) {
                        this.startActivity(share);
                    }
                }
                break;
            // Group 6 saves the item and opens progress dialog 3; onPrepareDialog then starts the
            // actual lookup for pendingTrackInfoItem.
            case 6:
                if(this.playlist != null) {
                    AudioItem infoTrack = this.playlist.getItem(index);
                    if(infoTrack != null) {
                        this.pendingTrackInfoItem = infoTrack;
                        this.showDialog(3);
                    }
                }
                break;
            // Group 11 downloads a track and then plays it. Live streams and items that are not
            // downloadable are skipped without feedback.
            case 11:
                if(this.playlist != null) {
                    AudioItem downloadTrack = this.playlist.getItem(index);
                    if(downloadTrack != null && downloadTrack.isDownloadable() && !downloadTrack.type.isLiveStream()) {
                        // Two separate RequestCodes.next() values keep the play PendingIntent and
                        // the nested load PendingIntent apart from each other.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadTrack.title;
                        Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // The play intent carries everything the service needs to rebuild this
                        // context after the download: index, player type, playlist id, the
                        // manager's action prefix, an optional title and a pending intent that
                        // reloads the saved playlist file.
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX", Radio248439_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio248439_PlaylistManager.createLoadIntent(this, "Radio248439_playlist.json");
                        playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The cache service fires this PendingIntent when the download finishes,
                        // so playback starts then.
                        PendingIntent pending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if(pending != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent with AUTOPLAY true and the pending
                            // intent attached.
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(downloadTrack.uri, false, true, pending);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", downloadTrack.uri);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pending);
                                this.startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without autoplay, under the same downloadable and not-live checks
            // as group 11.
            case 12:
                if(this.playlist != null) {
                    AudioItem cacheTrack = this.playlist.getItem(index);
                    if(cacheTrack != null && cacheTrack.isDownloadable() && !cacheTrack.type.isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(cacheTrack.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", cacheTrack.uri);
                            downloadIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels a download only through a bound cache service; with none bound,
            // nothing happens.
            case 13:
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem cancelTrack = this.playlist.getItem(index);
                    if(cancelTrack != null) {
                        this.audioCacheService.cancelDownload(cancelTrack.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the chosen row.
            case 14:
            case 15:
                this.playTrack(index);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only when the row is the current item of the very
            // playlist the service holds, so choosing them on another row does nothing.
            case 16:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            // Group 18 resets the saved playback position of a track to 0. If that track is the
            // one playing, playback is stopped first.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    // isCurrent needs both the same playlist in the service and the row being its
                    // current index.
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if(isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        changed = true;
                    }

                    // The list is redrawn only when something changed; with no cache service and a
                    // track that is not current, nothing is touched.
                    if(changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly through a bound cache service or else by
            // sending a DELETE intent.
            case 19:
                if(this.playlist != null) {
                    AudioItem deleteTrack = this.playlist.getItem(index);
                    if(deleteTrack != null) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.removeCachedFile(deleteTrack.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", deleteTrack.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Sets up the control bar and the list. It then restores the dialog and status state and
     * starts or rebuilds the playlist, depending on whether the manager service is already loading
     * one. Finally it sets the volume stream, the content ad and the toolbar colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio248439_activity_title);
        // The control stub is inflated with the radio layout. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id from its own layout, and a null result hides the stub
        // (8 is View.GONE).
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controls = controlsStub.inflate();
            if(controls == null) {
                controlsStub.setVisibility(8);
            }
        }

        // Buttons are looked up only when not already cached, and each gets this activity as its
        // click listener.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // themeId stays -1 until this point, so the default colour is picked once per instance.
        if(this.themeId == -1) {
            this.themeId = ColorUtils.getDefaultColor(this);
        }

        boolean restoringTrackInfo = false;
        // restoringTrackInfo becomes true if dialog 2 was showing or a lookup was pending. That
        // choice later shortens the playlist load age to 0.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved status text is put straight back on the title view, so the bar shows the
            // last message before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = this.getIntent();
        if(launchIntent != null) {
            if(savedInstanceState == null) {
                // The launch extra is read only when there is no saved state, so a rotation does
                // not start the same track again.
                this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // Only when no load is already running: an expandable playlist is loaded from the JSON
        // file, and a plain one is built at once from the resource arrays.
        if(!Radio248439_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio248439_track_types, R.array.Radio248439_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // Max age is 86,400,000 ms (24 × 60 × 60 × 1000, one day) normally and 0 when
                // track info is showing or being fetched.
                if(!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // The non-expandable path builds the playlist in place from the files, titles,
                // descriptions and types arrays, with the saved shuffle mode, repeat OFF and the
                // class name as id, then shows it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio248439/radio_playlist_4";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio248439_track_files, R.array.Radio248439_track_titles, R.array.Radio248439_track_descriptions, R.array.Radio248439_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // A load is already running, so the playlist is left to the receiver. Only the
            // expandable flag is worked out, on a fresh start, and the spinner shows if an
            // expansion is under way.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio248439_track_types, R.array.Radio248439_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio248439_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys set the music volume
        // while this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The current rotation is saved into displayRotation.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if(defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyToolbarTheme to take the colour from the toolbar theme attribute.
        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows the gathered track details and dialog 3 is the indeterminate progress shown
     * during a lookup; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Radio248439.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio248439.this.showingTrackInfo = false;
                }
            }).create();
        // Dialog 3's cancel listener stops the running task and drops the pending item.
        // removeDialog makes the next showDialog(3) build a fresh dialog and run onPrepareDialog's
        // lookup again.
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if(Radio248439.this.trackInfoTask != null) {
                        Radio248439.this.trackInfoTask.cancel(true);
                        Radio248439.this.trackInfoTask = null;
                        Radio248439.this.pendingTrackInfoItem = null;
                        Radio248439.this.removeDialog(3);
                    }

                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar or removed according to
     * shareAsAction, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the action bar with
                // its icon.
                shareItem.setShowAsAction(2);
            }

            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is found here for the first time, so a spinner requested earlier
        // (startProgressWhenReady) is shown now.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info task and drops the pending item and the service reference before the
     * ticker stops.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.progressTicker.stop();
        super.onDestroy();
    }

    /**
     * Handles options-menu items. Cases that set handled to true stop there; others, including the
     * shuffle items and repeat items with no playlist, also go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String text;
        switch(item.getItemId()) {
        // The go-to-current item only shows a "no current track" toast.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, 1).show();
            break;
        // Refresh saves the list position, then asks the manager to expand the playlist again,
        // which also shows the spinner.
        case R.id.refresh:
            handled = true;
            this.saveScrollPosition();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                handled = true;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        // Share prefers the service's now-playing text when it has a track, but skips it when it
        // is empty or equals the "no track" string. For a remote item, the uri is added after a
        // space, as in the listening line, a space and the stream uri.
        case R.id.share:
            handled = true;
            text = "";
            if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                String currentTitle = this.audioService.getNowPlayingText();
                if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, new Object[]{currentTitle});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                text = this.describeTrack(this.playlist.getCurrentItem());
            }

            // Any empty result falls back to the listening line with the theme label.
            if(text.length() == 0) {
                text = this.getString(R.string.listening_to, new Object[]{ColorUtils.getLabel(this, this.themeId)});
            }

            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(intent);
            break;
        case R.id.shuffle_mode_off:
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            handled = true;
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        default:
            break;
        }

        // Lets the superclass handle anything not marked handled above.
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The first visible row and the playlist state are saved before the activity leaves the
     * foreground, and the retained-instance flag is cleared.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills or starts the dialog just before it shows. For 2 it writes the saved fields into the
     * view. For 3 it starts the lookup that ends by showing 2 or a toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case 2:
            // The view is filled only while showingTrackInfo is true and the view exists;
            // otherwise the dialog keeps whatever it last showed.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title));
                }

                View artistHeadView = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each of the artist, album, year, trackInfoShoutcast and description sections
                // follows one rule. A non-empty value shows the heading, divider and text
                // (visibility 0 is VISIBLE); null or empty hides all three (8 is GONE).
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeadView != null) {
                        artistHeadView.setVisibility(0);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(0);
                    }

                    if(artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(0);
                    }
                } else {
                    if(artistHeadView != null) {
                        artistHeadView.setVisibility(8);
                    }

                    if(artistLineView != null) {
                        artistLineView.setVisibility(8);
                    }

                    if(artistTextView != null) {
                        artistTextView.setVisibility(8);
                    }
                }

                View albumHeadView = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeadView != null) {
                        albumHeadView.setVisibility(0);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(0);
                    }

                    if(albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(0);
                    }
                } else {
                    if(albumHeadView != null) {
                        albumHeadView.setVisibility(8);
                    }

                    if(albumLineView != null) {
                        albumLineView.setVisibility(8);
                    }

                    if(albumTextView != null) {
                        albumTextView.setVisibility(8);
                    }
                }

                View yearHeadView = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeadView != null) {
                        yearHeadView.setVisibility(0);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(0);
                    }

                    if(yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(0);
                    }
                } else {
                    if(yearHeadView != null) {
                        yearHeadView.setVisibility(8);
                    }

                    if(yearLineView != null) {
                        yearLineView.setVisibility(8);
                    }

                    if(yearTextView != null) {
                        yearTextView.setVisibility(8);
                    }
                }

                View shoutcastHeadView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeadView != null) {
                        shoutcastHeadView.setVisibility(0);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(0);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(0);
                    }
                } else {
                    if(shoutcastHeadView != null) {
                        shoutcastHeadView.setVisibility(8);
                    }

                    if(shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(8);
                    }

                    if(shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(8);
                    }
                }

                View descriptionHeadView = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeadView != null) {
                        descriptionHeadView.setVisibility(0);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(0);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(0);
                        // The scroll is posted rather than done at once because the dialog has not
                        // laid out yet; scrolling now would clamp to 0.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio248439.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeadView != null) {
                        descriptionHeadView.setVisibility(8);
                    }

                    if(descriptionLineView != null) {
                        descriptionLineView.setVisibility(8);
                    }

                    if(descriptionTextView != null) {
                        descriptionTextView.setVisibility(8);
                    }
                }
            }
            break;
        // Dialog 3 starts the lookup for pendingTrackInfoItem; with no item, a toast is posted and
        // the dialog removed.
        case 3:
            final AudioItem infoItem = this.pendingTrackInfoItem;
            if(infoItem != null) {
                // Live streams query station info through StreamInfoTask. When the uri equals
                // lastBadHtml, the network is skipped and empty station info is shown at once.
                if(infoItem.type.isLiveStream()) {
                    if(this.isNewHtml(infoItem.uri)) {
                        this.pendingTrackInfoItem = infoItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio248439$15(this, infoItem));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{infoItem.uri});
                    } else {
                        this.showTrackInfo(infoItem, StationInfo.empty());
                    }
                } else {
                    // Files read their tags through a callback. It clears the task and item at
                    // once, then posts to the handler to swap the progress dialog for dialog 2
                    // filled with the item's title and description and the tag artist, album and
                    // year.
                    this.pendingTrackInfoItem = infoItem;
                    TrackInfoCallback tagCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo tags) {
                            Radio248439.this.trackInfoTask = null;
                            Radio248439.this.pendingTrackInfoItem = null;
                            if(Radio248439.this.handler != null) {
                                Radio248439.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio248439.this.removeDialog(3);
                                        Radio248439.this.trackInfoTitle = infoItem.title;
                                        // A null tags result leaves the artist, album and year
                                        // empty, so their sections are hidden.
                                        Radio248439.this.trackInfoArtist = tags != null ? tags.artist : "";
                                        Radio248439.this.trackInfoAlbum = tags != null ? tags.album : "";
                                        Radio248439.this.trackInfoYear = tags != null ? tags.year : "";
                                        Radio248439.this.trackInfoShoutcast = "";
                                        Radio248439.this.trackInfoDescription = infoItem.description;
                                        Radio248439.this.trackInfoScrollY = 0;
                                        Radio248439.this.showingTrackInfo = true;
                                        Radio248439.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // An asset is opened from the app's assets under the playlist folder. Any
                    // other item is fetched by uri through RemoteInfoTask.
                    if(infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = infoItem.uri;
                            String assetPath = this.playlist.folder;
                            // Example: folder "Radio248439/radio_playlist_4" and uri "x.mp3" give
                            // "Radio248439/radio_playlist_4/x.mp3"; a null or empty folder uses
                            // the uri alone.
                            String path = assetPath != null && !"".equals(assetPath) ? assetPath + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // A missing asset ends the lookup: state is cleared and a posted
                            // runnable removes the progress dialog and shows the failure toast.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio248439.this.removeDialog(3);
                                        Radio248439.this.showToast(Radio248439.this.getString(R.string.unable_to_get_track_info));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(tagCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{infoItem.uri});
                    }
                }
            } else if(this.handler != null) {
                // Reached when dialog 3 opens with no pending item, for example after a restore
                // where nothing was saved; the posted runnable closes it with the failure toast.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio248439.this.removeDialog(3);
                        Radio248439.this.showToast(Radio248439.this.getString(R.string.unable_to_get_track_info));
                    }
                });
            }
            break;
        default:
            break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage-permission request from checkPermissionAndSetRingtone. Request codes
     * 1, 2 and 3 map to ringtone types 1, 2 and 4, and the saved track index is passed along.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case 1:
            // A grant result of 0 is PERMISSION_GRANTED; an empty array, which comes when the
            // request is interrupted, counts as a refusal.
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.setAsRingtone(this.pendingRingtoneType, 1);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.setAsRingtone(this.pendingRingtoneType, 2);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0) {
                this.setAsRingtone(this.pendingRingtoneType, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared for every request code, granted or not.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * When coming back to an expandable playlist, the ads are refreshed and the manager's stored
     * status is read. EXPANDED triggers a new expansion, SAVED reloads the file with a one-day age
     * limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio248439_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is handing over a non-configuration object for the next one.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The pending item is stored only when present, and the
     * track-info scroll offset is read from the live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type preference, binds the audio service once, registers the three local
     * receivers once, and refreshes the control bar from any state the service already holds.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            // Flag 1 is Context.BIND_AUTO_CREATE, so binding creates the service if it is not
            // running; audioService is filled in later by playbackConnection.
            this.bindService(service, this.playbackConnection, 1);
        }

        // Each receiver field is null only when not registered, so repeated onStart calls do not
        // register twice.
        if(this.audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio248439.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, serviceFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio248439.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio248439.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // This runs before the service connects, so it changes nothing on the first start and
        // refreshes the bar on later ones.
        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds the service and unregisters the receivers. Cached view references are then dropped,
     * so they are looked up again next time.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Radio248439_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Setting trackTitleView to null also makes the next updateNowPlaying rewrite the title
        // from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A real swatch colour (anything but -1) paints the control panel, and the toolbar title
     * colour then recolours the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if(swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controlPanel = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlPanel != null) {
                controlPanel.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        this.applyToolbarTheme(titleColor);
    }

    /**
     * Leaving the app by the home key does nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this one; most
     * playback-related UI updates check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and compared with the
     * "no track" string by the receiver.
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
     * The time view is looked up once and then cached; startBlinking depends on that cached
     * reference.
     */
    private void setTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Blinking starts only after setTimeText has cached the time view; the view is made visible
     * first so the ticker toggles from a shown state.
     */
    private void startBlinking() {
        if(this.progressTicker != null && this.currentTimeView != null) {
            this.progressTicker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if(this.progressTicker != null) {
            this.progressTicker.stop();
        }
    }

    /**
     * Sets the seek bar and the time text back to 0 and "0:00", looking up the seek bar if it is
     * not cached.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Copies the service's state onto the bar only when the service plays this playlist. The title
     * is set only when its view is not cached, the time comes from the position (-1 shows "0:00"),
     * and the one-second ticker is scheduled while playing.
     */
    private void updateNowPlaying() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                String time;
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int pos = this.audioService.getPosition();
                if(pos != -1) {
                    time = TimeFormatter.format(pos);
                } else {
                    time = "0:00";
                }

                this.setTimeText(time);
                // Only one tick is posted here; progressRunnable then re-posts itself while
                // playback lasts.
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updateControlButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Shows play when idle and pause when playing, so only one of the two is visible; stop is left
     * as it is.
     */
    private void updateControlButtons(boolean isPlaying) {
        // Even a playing service counts as idle here unless it is playing this playlist.
        boolean playing = isPlaying && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Asks the manager service to expand the playlist from the four resource arrays and to save
     * the result. The template playlist, with folder, source, modes and id, is handed over through
     * the manager's static slot before the intent is sent.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio248439_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248439/radio_playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio248439_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248439_track_files);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248439_track_titles);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248439_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248439_track_types);
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248439_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the JSON file once it is done, so a later
        // LOAD can use it.
        expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        this.showRefreshAction();
    }

    /**
     * The manager loads the JSON file and answers by broadcast, PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; a not-loaded answer starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.action.LOAD", null, this, Radio248439_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248439_playlist.json");
        loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * The playlist to save goes through the manager's static slot, set before the intent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.action.SAVE", null, this, Radio248439_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", "Radio248439_playlist.json");
        Radio248439_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loaded) {
        if(this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // If the service's list matches the activity's current one, its index is trusted
                // and only the playback state is copied. If it is neither that list nor the loaded
                // one, the service is left untouched.
                if(!servicePlaylist.matches(this.playlist)) {
                    if(!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only while it points, in the loaded list, at
                    // the item the service is playing. Otherwise the item is looked up in the loaded
                    // list, first as an item and then by its url. Example: the service says index
                    // 3, but the playing item now sits at 5 in the loaded list, so 5 is selected.
                    if(currentIndex == -1 || !AudioItem.areSame(loaded.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index still at -1 or out of range leaves the loaded list's own current
                    // index unchanged.
                    if(loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }

                // The loaded list takes on the service's playback state, so rows show playing or
                // paused correctly.
                loaded.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first call and later swaps only its playlist, restores the saved
     * scroll row, and then carries out any pending autoplay once both playlist and service exist.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio248439);
                this.recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            this.restoreScrollPosition();
            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean sameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Operator order makes this "stopped, or paused on a different playlist".
                    // Example: paused on this same list means no autoplay, and stopped always
                    // autoplays.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // With no launch track and no pending autoplay, the method returns here.
                    if(!this.autoPlayPending) {
                        return;
                    }

                    boolean sameList1 = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !sameList1) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * Moves the playlist cursor, checks that the adapter has that row, and then starts the service
     * playing it. Nothing starts when the row is missing or the service is not bound.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Setting trackTitleView to null makes updateNowPlaying write the new title from the
            // service.
            this.trackTitleView = null;
            // If the service is not bound, the play intent doubles as the bind intent; otherwise
            // the bar is refreshed at once.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playbackConnection, 1);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * False for a null uri or one equal to lastBadHtml; any other string counts as new and is
     * fetched.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path that
     * service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Shows the result of a station lookup. The task and pending item are cleared at once, and the
     * dialog swap and field updates are posted to the handler so they run on its thread.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio248439.this.removeDialog(3);
                    String text;
                    // StationInfo.empty() is compared by identity; that exact object, or null,
                    // means no station data, so only the item title shows.
                    if(info != null && info != StationInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title goes under the station title after a blank line.
                        if(info.getSongTitle().length() > 0) {
                            Radio248439.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Radio248439.this.trackInfoTitle = item.title;
                        }

                        // The station block has five lines, each separated by the system line
                        // separator: online or offline (status 0 means offline), current and
                        // unique listeners, peak, maximum, and bitrate.
                        text = new StringBuilder().append(Radio248439.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(lineSeparator).append(Radio248439.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(lineSeparator).append(Radio248439.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(lineSeparator).append(Radio248439.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(lineSeparator).append(Radio248439.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
                    } else {
                        Radio248439.this.trackInfoTitle = item.title;
                        text = "";
                    }

                    Radio248439.this.trackInfoShoutcast = text;
                    Radio248439.this.trackInfoArtist = "";
                    Radio248439.this.trackInfoAlbum = "";
                    Radio248439.this.trackInfoYear = "";
                    Radio248439.this.trackInfoDescription = item.description;
                    Radio248439.this.trackInfoScrollY = 0;
                    Radio248439.this.showingTrackInfo = true;
                    Radio248439.this.showDialog(2);
                    Radio248439.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Saves the first fully visible row (-1, when no row is fully visible, becomes 0), plus the
     * playlist state name and current index, to the activity's private preferences.
     */
    private void saveScrollPosition() {
        int firstVisible = 0;
        if(this.layoutManager != null) {
            firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        int firstVisible = 0;
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            firstVisible = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }

    }

    /**
     * A named preferences file, unlike getPreferences(0), which is private to this activity, so
     * any code opening the same name sees these playlist modes.
     */
    private SharedPreferences getPreferences2() {
        return this.getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
    }

    /**
     * Works out the shuffle mode. A stored preference wins; otherwise the local playlist's mode,
     * then the service's mode, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String stored = this.getPreferences2().getString("PLAYLIST_MODE", null);
        // The stored text must be an exact ShuffleMode constant name; Enum.valueOf throws
        // IllegalArgumentException for anything else.
        if(stored != null) mode = Playlist.ShuffleMode.valueOf(stored);
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the mode on the local playlist and the service's playlist, which may be the same
     * object, stores it for getPlaylistMode, and toasts the message when it is not empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPreferences2();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Sets the repeat mode through the service and on the local playlist, then stores its name
     * under "REPEAT_MODE". The loaded-playlist handlers set their own playlist to OFF and do not
     * read this value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPreferences2();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Treats the device as a phone unless the telephony manager exists and reports type 0
     * (TelephonyManager.PHONE_TYPE_NONE); a missing manager counts as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = false;
        TelephonyManager phoneManager = (TelephonyManager)this.getSystemService("phone");
        if(phoneManager == null || phoneManager.getPhoneType() != 0) {
            hasPhoneService = true;
        }

        return hasPhoneService;
    }

    /**
     * True only when external storage reports the "mounted" state, which is read-write.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * One listener serves both buttons and tells them apart by which: -1 is BUTTON_POSITIVE and -2
     * is BUTTON_NEGATIVE.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }

    }

    /**
     * Maps the ringtone type codes used by setAsRingtone to display names: 1 ringtone, 2
     * notification sound, 4 alarm sound; any other value, including 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int pendingType) {
        int resId = 0;
        switch(pendingType) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + pendingType);
        case 4:
            resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Checks that storage is mounted, that a playlist exists and that the track index is valid,
     * then asks SetRingtoneService to install the track as the given type. Each failed check shows
     * its own toast instead.
     */
    private void setAsRingtone(int trackIndex, int pendingType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem track = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    track = this.playlist.getItem(trackIndex);
                }

                if(track != null) {
                    // A live stream cannot become a sound file, so it is refused with a message
                    // naming the sound type.
                    if(track.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(pendingType)}), 1).show();
                    } else if(!this.hasPhoneService() && pendingType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        // The service gets the whole item, the playlist folder to find assets in,
                        // and the type code.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", pendingType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(pendingType)}), 1).show();
        }

    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;
        if(Build.VERSION.SDK_INT >= 23) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * Saves the ringtone request code and track index, then explains the need in a dialog. OK
     * opens the system write-settings page for this package with code 50; cancel, back or dismiss
     * clear the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        String requestMsg = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                    // The answer comes back in onActivityResult under request code 50, which then
                    // resumes the pending action.
                    Radio248439.this.startActivityForResult(intent, 50);
                    break;
                case -2:
                default:
                    Radio248439.this.pendingRequestCode = -1;
                    Radio248439.this.pendingRingtoneType = -1;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio248439.this.pendingRequestCode = -1;
                Radio248439.this.pendingRingtoneType = -1;
            }
        };
        this.showChoiceDialog(requestMsg, clickListener, cancelListener);
    }

    /**
     * Second step of setting a sound. If storage permission is missing, it requests it, first
     * explaining why when the system says a rationale is due. If it is already granted, the
     * request code is mapped to a type and the sound is set at once.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED; any other value means the permission is not
        // held.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String requestMsg = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case -1:
                            // The pending request code is reused as the permission request code,
                            // so onRequestPermissionsResult knows which of the three actions to
                            // finish.
                            ActivityCompat.requestPermissions(Radio248439.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio248439.this.pendingRequestCode);
                            break;
                        case -2:
                        default:
                            Radio248439.this.pendingRequestCode = -1;
                            Radio248439.this.pendingRingtoneType = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio248439.this.pendingRequestCode = -1;
                        Radio248439.this.pendingRingtoneType = -1;
                    }
                };
                this.showChoiceDialog(requestMsg, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4; any other code sets
            // nothing and just clears the pending pair.
            int ringtoneType = -1;
            switch(requestCode) {
            case 1:
                ringtoneType = 1;
                this.setAsRingtone(trackIndex, ringtoneType);
                break;
            case 2:
                ringtoneType = 2;
                this.setAsRingtone(trackIndex, ringtoneType);
                break;
            case 3:
                ringtoneType = 4;
                this.setAsRingtone(trackIndex, ringtoneType);
            }

            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }

    }

    /**
     * Builds the share line for a track: the title with any artist, album and year in parentheses,
     * then the uri for remote items, all wrapped in the listening_to string. An item with no title
     * falls back to its uri.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if(year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" it gives "Song (B)".
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // A remote item adds a space and its uri after the title.
                String sb = title;
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        sb = title + " ";
                    }

                    sb = sb + item.uri;
                }

                description = sb;
            } else {
                // With no title only the uri is used; a null or empty uri leaves the description
                // empty, yet the listening_to wrapper still produces text.
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Expands the refresh item's action view to show progress, or, while the menu does not exist
     * yet, records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the progress view if the item exists, and always cancels any request still waiting
     * for the menu.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Works out the primary colour, from the toolbar theme when given -1 or else from the value
     * passed in, and tints the play, pause and stop icons and the title and time text with it.
     */
    private void applyToolbarTheme(int actionBarColor) {
        // If the theme attribute resolves to 0, the primary colour keeps its earlier value.
        if(actionBarColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeAttr != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            }
        } else {
            this.primaryColor = actionBarColor;
        }

        this.secondaryColor = this.primaryColor;
        int themeAttr1 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeAttr1 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeAttr1), this.primaryColor);
        }

        // The views are looked up fresh each time, so a later call after a palette swatch
        // recolours them again.
        ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)this.findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(this.primaryColor);
        }

        TextView time = (TextView)this.findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(this.primaryColor);
        }

        ImageView stopIcon = (ImageView)this.findViewById(R.id.stop);
        if(stopIcon != null) {
            stopIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets the initial state and builds the two service connections and the two runnables. They
     * are created here rather than in onCreate because onStart and the receivers use them without
     * checking for null.
     */
    public Radio248439() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareAsAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // The playback connection adopts the bound service and refreshes the bar. It then merges
        // playlists: the activity takes the service's list object when it is the same playlist, or
        // gives the service its own list when the service has none. Any pending autoplay runs
        // last.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder holds a reference to the service; serviceRef.get() returns that
                // AudioService instance, or null if it is already gone.
                Radio248439.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Radio248439.this.serviceBound = true;
                Radio248439.this.updateNowPlaying();
                // A paused service for this playlist stops the blinking, so the time text rests
                // while paused.
                if(Radio248439.this.audioService != null && Radio248439.this.isPlayingThisPlaylist() && Radio248439.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio248439.this.stopBlinking();
                }

                if(Radio248439.this.playlist != null && Radio248439.this.audioService != null) {
                    Playlist servicePlaylist = Radio248439.this.audioService.getPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Same playlist identity: the activity and the adapter switch to the
                        // service's object, so index and state changes on either side are seen by
                        // both.
                        if(Radio248439.this.playlist.isSameAs(servicePlaylist)) {
                            Radio248439.this.playlist = servicePlaylist;
                            Radio248439.this.audioService.playerType = 3;
                            Radio248439.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)Radio248439.this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so it is given the
                        // activity's list; a different non-empty list in the service is left
                        // alone.
                        Radio248439.this.audioService.setPlaylist(Radio248439.this.playlist);
                        Radio248439.this.audioService.playerType = 3;
                        Radio248439.this.audioService.setAutoStart(false);
                    }

                    // A launch track takes priority over a pending play of track 0; both flags are
                    // cleared once used.
                    if(Radio248439.this.autoPlayTrack >= 0) {
                        Radio248439.this.playTrack(Radio248439.this.autoPlayTrack);
                        Radio248439.this.autoPlayTrack = -1;
                        Radio248439.this.autoPlayPending = false;
                    } else if(Radio248439.this.autoPlayPending) {
                        Radio248439.this.playTrack(0);
                        Radio248439.this.autoPlayPending = false;
                    }
                }

            }

            // Losing the connection only clears serviceBound; audioService keeps its last
            // reference.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio248439.this.serviceBound = false;
            }
        };
        // The cache connection adopts the cache service, then selects "audio_cache.dat" as the
        // current file and merges in the entries of "Radio248439_cache.dat".
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio248439.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Radio248439.this.cacheBound = true;
                Radio248439.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio248439.this.audioCacheService.loadAndMerge("Radio248439_cache.dat");
            }

            // Disconnect also drops the cache session.
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio248439.this.cacheBound = false;
                Radio248439.this.cacheSession = null;
            }
        };
        // Each tick shows or hides the time text according to blinkVisible and then flips it, so
        // visibility alternates from one tick to the next.
        this.progressTicker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Radio248439.this.currentTimeView != null) {
                    if(Radio248439.this.blinkVisible) {
                        Radio248439.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Radio248439.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Radio248439.this.blinkVisible = !Radio248439.this.blinkVisible;
                }

            }
        });
        // Copies the service position to the seek bar, when cached, and the time text. A position
        // of -1 shows "0:00", and the runnable posts itself again after 1000 ms while the service
        // still reports playing.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Radio248439.this.audioService != null) {
                    if(Radio248439.this.seekBar != null) {
                        int value = Radio248439.this.audioService.getPosition();
                        // The seek bar gets the raw value even when it is -1, while the text shows
                        // "0:00".
                        if(value != -1) {
                            Radio248439.this.seekBar.setProgress(value);
                            Radio248439.this.setTimeText(TimeFormatter.format(value));
                        } else {
                            Radio248439.this.seekBar.setProgress(value);
                            Radio248439.this.setTimeText("0:00");
                        }

                        // The next tick is posted on whichever view is in use, so the loop ends as
                        // soon as playback stops or pauses.
                        if(Radio248439.this.audioService.isPlaying()) {
                            Radio248439.this.seekBar.postDelayed(Radio248439.this.progressRunnable, 1000L);
                        }
                    } else {
                        int position = Radio248439.this.audioService.getPosition();
                        if(position != -1) {
                            Radio248439.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            Radio248439.this.setTimeText("0:00");
                        }

                        if(Radio248439.this.audioService.isPlaying()) {
                            Radio248439.this.currentTimeView.postDelayed(Radio248439.this.progressRunnable, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Registered nowhere in the code shown here, and its onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects the audio service's local broadcasts on the control bar and the list, but only
     * while the service is playing this playlist; broadcasts about any other playlist are dropped
     * at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This early return also drops broadcasts that arrive before the service connects.
            if(!Radio248439.this.isPlayingThisPlaylist()) {
                return;
            }

            String stateName;
            if("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // valueOf throws for null or an unknown name.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing:
                    if(Radio248439.this.audioService != null) {
                        Radio248439.this.setTrackTitle(Radio248439.this.audioService.getNowPlayingText());
                    }

                    Radio248439.this.updateControlButtons(true);
                    Radio248439.this.startBlinking();
                    if(Radio248439.this.seekBar != null) {
                        Radio248439.this.seekBar.setProgress(0);
                    }

                    Radio248439.this.setTimeText("0:00");
                    break;
                // Stopped resets the progress, shows play and starts the blinking. The title is
                // blanked unless it already reads the "no track" string.
                case Stopped:
                    Radio248439.this.resetProgress();
                    Radio248439.this.updateControlButtons(false);
                    Radio248439.this.startBlinking();
                    if(Radio248439.this.statusText != null && !Radio248439.this.statusText.equals(Radio248439.this.getString(R.string.no_track))) {
                        Radio248439.this.setTrackTitle("");
                    }
                    break;
                // Playing refreshes title and time from the service, shows pause and starts
                // blinking. Paused shows play and freezes blinking.
                case Playing:
                    Radio248439.this.updateNowPlaying();
                    Radio248439.this.updateControlButtons(true);
                    Radio248439.this.startBlinking();
                    break;
                case Paused:
                    Radio248439.this.updateControlButtons(false);
                    Radio248439.this.stopBlinking();
                    break;
                default:
                    break;
                }

                // After every state change the rows are redrawn, so each row's playing marker
                // follows the service.
                RecyclerView.Adapter adapter = Radio248439.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio248439.this.seekBar != null) {
                    // A POSITION_CHANGED broadcast without SEEK_POSITION moves to 0; the seek bar
                    // is updated only when cached, and the text always.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    Radio248439.this.seekBar.setProgress(seekPosition);
                    Radio248439.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    Radio248439.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The action-specific variable is reused here to hold the now-playing text.
                stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                if(stateName != null && stateName.length() != 0) {
                    // A non-empty text that arrives while the service is stopped and a real title
                    // is shown becomes an empty title, so a stopped bar does not show a stale
                    // name.
                    if(Radio248439.this.audioService != null && Radio248439.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio248439.this.statusText != null && !Radio248439.this.statusText.equals(Radio248439.this.getString(R.string.no_track))) {
                        stateName = "";
                    }
                } else {
                    // A missing or empty text shows the "no track" string.
                    stateName = Radio248439.this.getString(R.string.no_track);
                }

                Radio248439.this.setTrackTitle(stateName);
            } else if(!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
                stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if(stateName != null) {
                    Radio248439.this.setTrackTitle(stateName);
                }
            }

        }
    }

    /**
     * Receives the two results of SetRingtoneService, set or error, but takes no visible action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the manager service's answers. Loaded or expanded playlists replace the local one
     * and are synced to the audio service. A failed load starts an expansion, and an expansion
     * error hides the spinner; SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService;
            if("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to attach is decided before the local playlist is replaced, because the
                // isSameAs test must compare the service's list with the old local one.
                attachToService = Radio248439.this.audioService != null && (Radio248439.this.audioService.getPlaylist() == null || Radio248439.this.audioService.getPlaylist().isSameAs(Radio248439.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio248439.this.getPlaylistMode();
                // The manager passes the result through its static slot, not through the
                // broadcast, so a null slot means nothing is applied.
                Playlist loadedPlaylist = Radio248439_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio248439.this.playlist = loadedPlaylist;
                    Radio248439.this.playlist.repeatMode = repeatMode;
                    Radio248439.this.playlist.shuffleMode = shuffleMode;
                    // Sync runs before refreshList so that the list and any autoplay see the
                    // service's current index on the new object.
                    Radio248439.this.syncServicePlaylist(Radio248439.this.playlist);
                    Radio248439.this.refreshList();
                    // Saving right after loading rewrites the file with the modes set here; the
                    // expanded path relies on the manager's SAVE_AFTER_EXPANDING instead.
                    Radio248439.this.savePlaylist();
                    if(attachToService) {
                        Radio248439.this.audioService.setPlaylist(Radio248439.this.playlist);
                        Radio248439.this.audioService.playerType = 3;
                    }

                    Radio248439.this.updateNowPlaying();
                    if(Radio248439.this.audioService != null && Radio248439.this.isPlayingThisPlaylist() && Radio248439.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio248439.this.stopBlinking();
                    }
                }
            } else if("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no file could be loaded, the playlist is built anew from the resource
                // arrays.
                Radio248439.this.expandPlaylist();
            } else if("com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Like the loaded case, but there is no save, and the spinner is hidden even when
                // the slot is empty.
                attachToService = Radio248439.this.audioService != null && (Radio248439.this.audioService.getPlaylist() == null || Radio248439.this.audioService.getPlaylist().isSameAs(Radio248439.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio248439.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio248439_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio248439.this.playlist = expandedPlaylist;
                    Radio248439.this.playlist.repeatMode = repeatMode;
                    Radio248439.this.playlist.shuffleMode = shuffleMode;
                    Radio248439.this.syncServicePlaylist(Radio248439.this.playlist);
                    Radio248439.this.refreshList();
                    if(attachToService) {
                        Radio248439.this.audioService.setPlaylist(Radio248439.this.playlist);
                        Radio248439.this.audioService.playerType = 3;
                    }
                }

                Radio248439.this.hideRefreshAction();
            } else if(!"com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev241078.app883936.Radio248439.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // for any other text.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                    case ERROR_EXPANDING:
                        Radio248439.this.hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }

        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and the
     * playback state. The activity field must be set before execute, and true is returned when any
     * entry changed so the list can be redrawn.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The owning activity whose playlist, audio service and cache service the task reads;
         * doInBackground uses it without checking for null.
         */
        Radio248439 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean needUpdate = false;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                // Both settings are read once per run, so a change during the loop applies only on
                // the next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // playing item in every comparison.
                    AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();

                    // Checking isCancelled on each step lets cancel(true) from onStop end the loop
                    // early.
                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String cacheKey = track.uri;
                            boolean isPlaying = track.isSameAs(playingItem);
                            if(this.activity.audioCacheService.isInCache(cacheKey)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cacheKey);
                                // A pinned entry stays pinned only while caching is on and its
                                // file exists; otherwise it is unpinned.
                                if(cacheItem.pinned) {
                                    if(!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(cacheKey, false);
                                        needUpdate = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(cacheKey, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }

                                    needUpdate = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED track that is downloadable and
                                // not live starts downloading. An entry still marked PLAYING or
                                // STREAMING that is not the current track becomes STOPPED.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlaying)) {
                                    this.activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // For the service's current track, the state is STREAMING or PLAYING
                            // while playing and PAUSED while paused; any other service state
                            // leaves the entry unchanged and skips the flag.
                            if(samePlaylist && isPlaying) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                }

                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only pinning is reconciled, with the same rules as above.
                    // Entries that need no change are skipped with continue before needUpdate is
                    // set.
                    int trackCount = this.activity.playlist.size();

                    for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            String cacheKey = track.uri;
                            if(this.activity.audioCacheService.isInCache(cacheKey)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cacheKey);
                                if(cacheItem.pinned) {
                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setPinned(cacheKey, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(cacheKey, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }

                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            // Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
            return Boolean.valueOf(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needUpdate = (Boolean)result;
            if(!this.isCancelled() && needUpdate.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * Cancelling needs no cleanup; onPostExecute does not run for a cancelled task.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
