/*
 * Drives a radio playlist screen. It shows the station list, binds to AudioService for playback,
 * and keeps the list, the play/pause buttons and the elapsed-time text in step with the service's
 * local broadcasts. The playlist is either built from resource arrays in onCreate or loaded,
 * expanded and saved through the playlist manager service, whose results arrive as broadcasts that
 * replace the playlist field and hand it to the audio service. The playlist and audioService
 * fields are the state that many methods share, and when both describe the same list the screen
 * adopts the service's Playlist instance. onStart binds the service and registers the receivers
 * and onStop saves, unbinds and unregisters them, so broadcasts are handled only between those
 * calls. Context-menu actions fetch track or station info into a dialog, set a track as a system
 * sound after permission checks, share a text, or drive the download cache.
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

public class Shoutcastradio_1599835188_fb94c6dfe9 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //===============================================================================================
    // Fields
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the key material.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers. LocalBroadcastManager only carries broadcasts sent inside this app's own process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * -1 marks the color as not chosen yet; onCreate replaces it with ColorUtils.getDefaultColor.
     * Both share fallbacks turn it into a label for the shared text.
     */
    int accentColor = -1;
    /**
     * Last real title color from onToolbarSwatchReady; it is painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Which system sound the user asked for while a permission is pending: 1 ringtone, 2
     * notification, 3 alarm, -1 nothing pending. The same number doubles as the request code of
     * the storage permission request, which is how onRequestPermissionsResult maps the answer back
     * to a sound type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row the pending sound request applies to, or -1. The request can outlive a trip to
     * another screen, so it lives in a field; every branch that finishes or abandons a request
     * resets this field and pendingPermissionType to -1 together.
     */
    private int pendingTrack = -1;
    /**
     * Player kind read from PodcastPreferences on each onStart; it holds STREAM until the first
     * onStart replaces it.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Running cache reconciliation task, if any; onStop cancels it and clears the field, so a task
     * does not outlive the started state.
     */
    private CacheSyncTask cacheTask;

    /**
     * Request code of the system write-settings screen, kept apart from the permission request
     * codes 1 to 3 so onActivityResult only reacts to that screen's return.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * File name the playlist manager uses for this screen's saved playlist. savePlaylist,
     * loadPlaylist, expandPlaylist and the restore intent of the download-and-play action all pass
     * this same name, so they read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1599835188_fb94c6dfe9_playlist.json";

    //===============================================================================================
    // Utility methods

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons: it receives DialogInterface.BUTTON_POSITIVE (-1) for
        // OK and BUTTON_NEGATIVE (-2) for Cancel. The cancel listener covers a back press or a
        // touch outside the dialog, so callers clear their pending state in both places.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request first because the answer arrives later, in onActivityResult after the
     * system settings screen closes, and that method needs the sound type and row to carry on.
     */
    private void requestWriteSettings(final int type, int currentTrack)
    {
        pendingPermissionType = type;
        pendingTrack = currentTrack;
        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int i)
                {
                    switch (i)
                    {
                        case -1: //yes
                            // ACTION_MANAGE_WRITE_SETTINGS with a package URI opens this app's own
                            // settings page. The outcome returns to onActivityResult under
                            // WRITE_SETTINGS_REQUEST_CODE, which re-checks canWrite instead of
                            // trusting the result code.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case -2: //no
                        default:
                            // Declining drops the pending request so a later onActivityResult or
                            // permission answer cannot act on a stale row.
                            pendingPermissionType = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Dismissing the dialog without pressing a button counts as declining.
                    pendingPermissionType = -1;
                    pendingTrack = -1;
                }
            });
    }

    /**
     * Before Android 6.0 (API 23) this permission is granted at install time, so the answer there
     * is always true; from API 23 on Settings.System.canWrite reports whether the user switched it
     * on for this app.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        //user must explicitly grant the WRITE_SETTINGS permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Treats the device as phone-capable unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing service leaves the answer true. The result hides the ringtone
     * menu entry and blocks setting a ringtone on devices without telephony.
     */
    private boolean isPhoneCapable()
    {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        { //no mobile telephony
            result = false;
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; MEDIA_MOUNTED_READ_ONLY and every other state are
        // reported as not mounted.
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * refreshItem only exists once onCreateOptionsMenu has run. While it is null the request is
     * remembered in progressWhenReady and replayed by onCreateOptionsMenu; expanding the action
     * view is what shows the progress.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            // The request was honoured at once, so nothing is left to replay.
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred flag, so a progress request made before the menu existed is
     * dropped as well.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Reuses a single Toast, so a quick series of mode changes replaces the text on screen instead
     * of queueing one toast per tap. Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is made once with empty text and then reused for every later message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Refreshes the title, elapsed time and play/pause buttons from the service, but only when the
     * service is working on this screen's playlist; otherwise the controls are left as they are.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            { //can resume or play
                // The title is re-read only while the cached view is null, as at first use and
                // after playTrack or onStop clear it, so a routine refresh does not overwrite a
                // title set by a broadcast.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                // A position of -1 is shown as 0:00 instead of being formatted.
                if (currentPos != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                // While playing, one ticker run is scheduled TICK_MILLISECONDS (1000 ms) later;
                // progressTicker then reposts itself for as long as the service keeps playing.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressTicker, TICK_MILLISECONDS);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            // The buttons follow the service's playing flag even when it has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up lazily and caches it; when the layout has no time_current view the text is
     * dropped.
     */
    private void setCurrentTimeText(String t)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(t);
        }
    }

    /**
     * Moves the playlist cursor first so the adapter and a later play-button press agree on the
     * row, then hands the whole playlist to the service and asks it to play the given index
     * through a start intent.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        // Nothing is sent when the adapter has no item at that index or the service is not
        // connected yet; the cursor move above happens regardless.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", index);
            // startService is used even while bound, so the service stays started after onStop
            // unbinds from it.
            startService(intent);

            trackTitleView = null; //force it to be re-get in updateNowPlaying
            // When not bound yet, the same intent is used to bind and onServiceConnected does the
            // refresh; bindRequested keeps onStart from issuing a second bind meanwhile.
            if (!audioBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    //===============================================================================================
    // Playlist and ContextMenu utility methods
    private void savePlaylist()
    {
        // Only the file name travels in the intent; the Playlist object itself is handed over
        // through the manager's static setLoadedPlaylist, set just before the service is started.
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist, passing the oldest age in milliseconds the
     * caller will accept. The outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll row and then honours a
     * pending auto-play request. It returns early until onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView()
    {
        if (recycler == null)
        {
            return;
        }
        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap the playlist, keeping the adapter and its view holders.
        if (recycler.getAdapter() == null)
        {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1599835188_fb94c6dfe9));
        }
        else
        { //just change data
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll restore runs on every refresh, so a reloaded list jumps back to the saved row
        // rather than keeping its current scroll.
        restoreListPosition();

        // Auto-play needs both a playlist and a connected service; if the service is not connected
        // yet the flags stay set and onServiceConnected picks them up.
        if (playlist != null && audioService != null)
        {
            // An explicit track from the launch intent wins over autoPlayFirst. Playback starts
            // only if the service is stopped, or paused on another playlist; a paused session of
            // this same list, or anything playing, is left alone. Example: service paused on this
            // playlist and autoPlayTrack 3 gives no playback, yet the field is still reset to -1,
            // so the request is used up either way.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                // Same rule as above, applied to the first track.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState in this activity's private preferences, or to row
     * 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus the playlist's playback state name and current
     * index. When no row is fully visible, findFirstCompletelyVisibleItemPosition returns
     * NO_POSITION (-1), which is stored as 0. commit writes synchronously, so the values are on
     * disk when onPause returns.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track where possible
    private void syncPlaylistState(Playlist newPlaylist)
    {
        // With no service or no new playlist nothing happens. When the service holds no playlist,
        // the new one is handed over directly, without any index matching.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Index matching runs only when the service's playlist does not match the one this
                // screen held. If the service is on some other list altogether, the method returns
                // without touching the service.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is kept when the new playlist holds the same
                    // item at that position. Otherwise the service's current item is looked up in
                    // the new list, first as an item and then by its URI; with no current item the
                    // index becomes -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            // Example: the service plays index 4, but the reloaded list gained a
                            // station at the top, so index 4 now holds a different item; indexOf
                            // finds the playing item at 5, and 5 becomes the new current index.
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new playlist before the service
                // switches to that instance; saveListState later stores this state's name.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The same playerType value 3 is set at every hand-over to the service in this class.
            audioService.playerType = 3;
        }
    }

    //================================================================================================================
    // TrackInfo Dialog
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog. fillTrackInfo or the track-info callback fill them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation so a showing dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView; //contains controls - text views for show/hide in prepareDialog
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them.
     */
    final static int INFO_DIALOG = 2;
    final static int BUSY_DIALOG = 3;
    /**
     * Item whose info is being fetched while the busy dialog is up. onPrepareDialog reads it to
     * start the fetch, and it is parcelled into the saved state when set.
     */
    AudioItem pendingItem;
    /**
     * The running info task; it is cancelled when the busy dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Builds the dialog texts for a stream. With station info the metadata block lists status,
     * current and unique listeners, peak, maximum and bitrate, one per line; without info the
     * metadata is empty, which hides that dialog section. Artist, album and year are cleared on
     * both paths, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StationInfo info)
    {
        String metadata;
        // The comparison is by reference against the shared empty instance, which the callers pass
        // when no info could be fetched.
        if (info != null && info != StationInfo.empty())
        {
            final String n = System.getProperty("line.separator");

            // Example: item title Jazz FM and song title Blue in Green give Jazz FM, two line
            // separators, then Blue in Green; an empty song title leaves just Jazz FM.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + n + n + info.getSongTitle() : item.title;

            int id;
            // Any non-zero status reads as online.
            id = info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline;
            // Each part comes from a format string and the parts are joined by line separators, so
            // the section reads as five lines.
            metadata = getString(id) + n +

                    getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) + n +

                    getString(R.string.metadata_peak_listeners, info.peakListeners) + n +

                    getString(R.string.metadata_max_listeners, info.maxListeners) + n +

                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            metadata = "";
        }

        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fields at once and posts the dialog switch to handler, which runs it on
     * the thread that created the activity: the busy dialog goes, the texts are filled, scroll
     * resets to the top and the info dialog opens.
     */
    private void showTrackInfo(AudioItem item, StationInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            final AudioItem theItem = item;
            final StationInfo stationInfo = info;
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The busy dialog is removed before the info dialog opens, so the two do not
                    // overlap.
                    removeDialog(BUSY_DIALOG);
                    fillTrackInfo(theItem, stationInfo);
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog, since onPrepareDialog only
                    // fills the views while it is set.
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewHtml(theItem.uri);
                }
            }); //handler.post
        }
    }

    //================================================================================================================
    // Information services
    private boolean audioBound = false;
    /**
     * Set while a bind is in flight so onStart does not bind twice; onStop clears it together with
     * audioBound.
     */
    private boolean bindRequested = false;
    /**
     * Connection for AudioService. On connect it stores the service, refreshes the controls and
     * reconciles playlists: a service without tracks gets this screen's playlist, and a service
     * already on the same list lends its instance to this screen so both work on one object.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            updateNowPlaying();

            // A paused service on this playlist stops the time text blinking, as the Paused state
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                stopBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist; //keep same instance as audioService
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter switches to the adopted instance too, so list rows read the
                    // object the service updates.
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistView, auto-play here starts the track without checking
                // whether the service is stopped or paused; the return keeps autoPlayFirst from
                // also firing.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            audioBound = false;
        }
    };

    //===============================================================================================
    // OnClickListener methods
    @Override
    public void onClick(View view)
    {
        // Ids that match no branch fall through and do nothing.
        if (view == null)
        {
            return;
        }
        int viewID = view.getId();
        if (viewID == R.id.play)
        {
            // Play re-hands the playlist to the service every time and starts it at the playlist's
            // current index, or 0 with no playlist; nothing happens before the service connects.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index extra follows the playlist cursor, which prev, next and row clicks
                // move.
                intent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewID == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop go to the service as intents whatever playlist it is on.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewID == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewID == R.id.prev)
        {
            // While the service plays this playlist the step is delegated to it; otherwise only
            // this screen's cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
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
        }
        else if (viewID == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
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
        }
        else if (viewID == R.id.indicator_shuffle)
        {
            // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
            // switches back to SEQUENTIAL.
            Playlist.ShuffleMode shuffle = getPlaylistMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewID == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the current mode
            // reads as OFF, so the first tap asks for ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat)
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

    // Sets the sound once the storage permission is granted, asking for it first if needed
    private void setSoundWithPermission(int type, int track)
    {
        // The pending fields are written first because the permission answer comes back later to
        // onRequestPermissionsResult, which reads pendingTrack.
        pendingPermissionType = type;
        pendingTrack = track;
        // Any result other than 0, PackageManager.PERMISSION_GRANTED, means the storage permission
        // is missing. If the system says a rationale is due, the explanation dialog comes first
        // and the request follows only on OK; otherwise the request goes out at once, with the
        // sound type as its request code.
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int i)
                        {
                            switch (i)
                            {
                                case -1: //yes
                                    // The answer reaches onRequestPermissionsResult with
                                    // pendingPermissionType as the request code.
                                    ActivityCompat.requestPermissions(Shoutcastradio_1599835188_fb94c6dfe9.this,
                                            new String[]{WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                case -2: //no
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingTrack = -1;
                        }
                    });
                return;
            }
            // The return leaves the pending fields set for onRequestPermissionsResult, which acts
            // on them and then clears them.
            ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Permission already granted: map the type to its RingtoneManager constant and act now.
        // Types outside 1 to 3 do nothing but still clear the pending state below.
        switch (type)
        {
            case 1: //set ringtone
                setSoundFromMenu(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: //set notification sound
                setSoundFromMenu(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: //set alarm sound
                setSoundFromMenu(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Clearing here covers the granted path; the request paths returned earlier and clear the
        // fields in their own callbacks.
        pendingPermissionType = -1;
        pendingTrack = -1;
    }

    /**
     * Checks run in a fixed order and the first failure shows a long toast and stops: external
     * storage mounted, a playlist present, a valid row, not a live stream, and for ringtones a
     * device with telephony. Only then is SetRingtoneService started with the item, the playlist
     * folder and the sound type; its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setSoundFromMenu(int rowIndex, int type)
    {
        if (!isExternalStorageMounted())
        {
            String s = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // A row outside the playlist is treated like a missing item.
        AudioItem item = (playlist.isValidIndex(rowIndex)) ? playlist.getItem(rowIndex) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live-stream items are refused for every sound type.
        if (item.type.isLiveStream())
        {
            String s = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        //create and start the service to copy the asset/resource to a sound and set it
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for the failure toasts; any other value
     * throws IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getSoundTypeName(int rintoneTypeValue)
    {
        String result;
        switch (rintoneTypeValue)
        {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + rintoneTypeValue);
        }
        return result;
    }

    //===============================================================================================
    // Playlist mode methods
    private void setPlaylistMode(final Playlist.ShuffleMode type, String message)
    {
        // Writes the mode to this screen's playlist and to the service's playlist, which may be
        // the same object, then persists its name under PLAYLIST_MODE so getPlaylistMode prefers
        // it next time. The menu path passes a null message and so shows no toast.
        if (playlist != null)
        {
            playlist.shuffleMode = type;
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = type;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode type, String message)
    {
        // Repeat mode goes through the service's setter, then onto this screen's playlist, and its
        // name is persisted under REPEAT_MODE. Loaded, expanded and resource-built playlists start
        // with OFF.
        if (audioService != null)
        {
            audioService.setRepeatMode(type);
        }
        if (playlist != null)
        {
            playlist.repeatMode = type;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE name, then this playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffle = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffle == null)
        {
            if (playlist != null)
            {
                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle = audioService.getShuffleMode();
            }
            else
            {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    //===============================================================================================
    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection; while cacheService is null the download and delete actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;

    /**
     * On connect the service is pointed at the shared cache file and this screen's cache file is
     * merged in; on disconnect the binding flag and the session are dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared file is selected first, then this screen's file is merged into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1599835188_fb94c6dfe9_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Background pass that reconciles each playlist track's cache entry with the files on disk and
     * with what the audio service is doing, then redraws the list when anything changed. The
     * activity field has to be assigned before execute, since doInBackground reads it without a
     * null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Shoutcastradio_1599835188_fb94c6dfe9 activity;
        /**
         * Returns Boolean true when any cache entry was changed. isCancelled is checked before
         * each track, so a cancel from onStop ends the walk between tracks, and AsyncTask then
         * calls onCancelled instead of onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so a change made mid-run applies from the
                // next run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist no track counts as current: the
                    // empty item is compared instead.
                    AudioItem current = (playlistIsCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.cacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists; otherwise it is unpinned. Example: with caching
                                // disabled in settings cacheFile stays null, so every pinned entry
                                // in the list loses its pin.
                                if (cacheItem.pinned)
                                {
                                    File cacheFile = null;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    }
                                    boolean stillPinned = (cacheFile != null) && cacheFile.exists();
                                    if (!stillPinned)
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                { //potentially change pinned state
                                    // A downloaded but unpinned entry is pinned when its file is
                                    // present or reset to NONE when it is gone; either way changed
                                    // is set, so the list is redrawn whenever such an entry
                                    // exists.
                                    File cacheFile = null;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    }
                                    boolean nowPinned = (cacheFile != null) && cacheFile.exists();
                                    if (nowPinned)
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // state comes from the cacheItem fetched before the updates above.
                                // Queued entries start downloading only with auto-download on and
                                // for downloadable, non-live items; a PLAYING or STREAMING mark on
                                // any track other than the service's current one becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!(isCurrent && playlistIsCurrent))
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the entry as it was.
                            if (isCurrent && playlistIsCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a connected audio service only the pin and download-state repair
                    // runs; play states are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned)
                                {
                                    File cacheFile = null;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    }
                                    boolean stillPinned = (cacheFile != null) && cacheFile.exists();
                                    if (!stillPinned)
                                    {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                { //potentially change pinned state
                                    File cacheFile = null;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                    }
                                    boolean nowPinned = (cacheFile != null) && cacheFile.exists();
                                    if (nowPinned)
                                    {
                                        activity.cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                } //otherwise skip to next track - the track is not pinned AND not downloaded
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast matches the Boolean from doInBackground; the redraw happens only when the
            // task was not cancelled, something changed and the list exists.
            Boolean changed = (Boolean)result;
            if (!isCancelled())
            {
                if (changed && activity.recycler != null)
                {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            //do not trigger onPostExecute if cancelled
        }
    }

    /**
     * onReceive ignores every intent it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //nothing to do
        }
    }

    //===============================================================================================
    // Ringtone Service
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //neither result is acted on
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //===============================================================================================
    // Playlist Manager
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED take the playlist the manager
     * left in its static slot, reset repeat to OFF, apply the resolved shuffle mode, sync with the
     * service and redraw; LOADED also saves the playlist back and refreshes the now-playing
     * controls. NOT_LOADED falls back to expanding, and EXPANDED or an ERROR_EXPANDING status hide
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it asks whether the service was on the
                // old list or had none. It can only be true with a service present, which is why
                // the later audioService call needs no null check.
                boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                // Shuffle follows the saved preference first, through getPlaylistMode, while
                // repeat is reset to OFF on every load.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist externalPlaylist = Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.getLoadedPlaylist();
                // A null playlist from the manager leaves the screen unchanged.
                if (externalPlaylist != null)
                {
                    playlist = externalPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // The sync runs before the redraw, so refreshPlaylistView's auto-play check
                    // sees the playlist the service now holds.
                    syncPlaylistState(playlist);

                    refreshPlaylistView();
                    // Saving straight after a load writes the playlist, with its synced index and
                    // state, back to PLAYLIST_FILENAME.
                    savePlaylist();

                    if (isSamePlaylist)
                    { //compare old playlist to playing one, not new one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        stopBlink();
                    }
                }
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // On NOT_LOADED the list is rebuilt from the resource arrays through the manager;
                // the result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist externalPlaylist = Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.getLoadedPlaylist();
                if (externalPlaylist != null)
                {
                    playlist = externalPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistState(playlist);

                    refreshPlaylistView();

                    if (isSamePlaylist)
                    { //compare old playlist to playing one, not new one
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                //not used in this activity
            }
            else if ("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus name, and valueOf throws on any other
                // string. Only ERROR_EXPANDING gets a reaction, hiding the refresh progress.
                String message = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    PlaylistStatus error = PlaylistStatus.valueOf(message);
                    switch (error)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //===============================================================================================
    // State
    private boolean ringtoneAllowed = true;
    /**
     * Each of these flags starts true; onCreateItemContextMenu and onContextItemSelected both
     * check them, so turning one off removes its entry and also blocks its action.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Chooses between showing Share as a toolbar action and removing it from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Last text passed to setTrackTitle. The Stopped handling compares it with the no_track
     * string, and it is saved so the title survives recreation.
     */
    private String statusText;

    /**
     * Views here are cached by lazy lookups; onStop clears trackTitleView and seekBar so the next
     * use looks them up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resources describe a playlist expanded through the manager. It decides
     * between loading and building in onCreate, whether onStop saves, and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once the playlist and service are ready; onCreate starts it
     * false and the auto-play code clears it after one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed; it is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * The bound AudioService, null until onServiceConnected and again after onDestroy.
     */
    AudioService audioService;
    /**
     * Playlist shown by the list; after onServiceConnected adopts it, it can be the very instance
     * the service plays.
     */
    private Playlist playlist;
    /**
     * Row from the launch intent to play once, -1 for none.
     */
    private int autoPlayTrack = -1;
    private Toast toast = null;

    /**
     * Each run sets the time text to the state held in titleVisible and then flips the flag, so
     * successive runs alternate between visible and invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    //colors
    private int textColor = -536870913;
    /**
     * Both colors are replaced in applyToolbarColor: textColor by the given or theme color,
     * tintColor by the theme's secondary color derived from it.
     */
    private int tintColor = -536870913;

    /**
     * Period of progressTicker and delay of the first tick scheduled by updateNowPlaying: one
     * second.
     */
    private static final int TICK_MILLISECONDS = 1000;
    /**
     * True while the info dialog should be up; its OK button and cancel both clear it, and
     * onSaveInstanceState keeps it.
     */
    private boolean showingTrackInfo;

    //uri whose shoutcast status page could not be read
    private volatile String lastBadHtml;

    /**
     * Next visibility the blink runnable applies; it starts false, so the first run hides the time
     * text.
     */
    private boolean titleVisible = false;

    //===============================================================================================
    // Utility methods
    private static String getAnalyticsEventName()
    {
        // Evaluates to radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True only with a service, a playlist, and the service's playlist being the same list as this
     * screen's; AudioServiceReceiver ignores every broadcast while it is false.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True for a non-null URI that differs from the last one whose station page failed; with
     * lastBadHtml still null, every non-null URI counts as new. onPrepareDialog uses it to skip
     * refetching a stream that just failed.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts onto
     * the main thread's looper; the info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for a track. The title is followed by whichever of artist, album and
     * year are set, comma-separated in parentheses; remote items then get a space and their URI,
     * and an item with no title falls back to its URI alone. Example: title Song, artist A, no
     * album, year 1999 gives Song (A, 1999), which is then placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String detail = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    String text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    title = text + ")";
                }

                if (item.isRemote())
                {
                    detail = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    detail = title;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                detail = item.uri;
            }
        }

        // Even an empty detail is wrapped in the listening_to string.
        return getString(R.string.listening_to, detail);
    }

    //===============================================================================================
    // Music controls
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while the service plays this playlist; in every other case,
        // including playback of another list, the play button shows.
        boolean visibilitySwitch = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(visibilitySwitch ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(visibilitySwitch ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts blinking only once the time view has been found, and makes the view visible straight
     * away.
     */
    private void startBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the timer only; the time view keeps whichever visibility the last blink left.
     */
    private void stopBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Used for the Stopped state: zeroes the lazily found seek bar and the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private AudioServiceReceiver audioReceiver;
    /**
     * Handles AudioService broadcasts. Every broadcast is dropped unless the service is playing
     * this screen's playlist. State changes update the title, buttons, blinking and progress and
     * then redraw the list so row indicators follow; position, now-playing text and error
     * broadcasts update the time and title texts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            { //playing/paused a different playlist - leave alone when it changes
                return;
            }

            if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
                intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
                // The extra carries a PlaybackState name; valueOf throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button and rewinds the progress before audio
                    // starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        startBlink();
                        // When stopped, a real track title is blanked, but the no_track text is
                        // kept.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Playing goes through updateNowPlaying, which also starts the one-second
                        // ticker.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, whatever the state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, a
                // non-empty title is blanked unless the screen currently shows no_track, matching
                // the Stopped state handling.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if (statusText != null)
                    {
                        if (!statusText.equals(getString(R.string.no_track)))
                        {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the service's message; a missing message leaves
                // the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view cannot be found, so onSaveInstanceState
     * still keeps it.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Colors the control icons and texts. A bg of -1 asks for the toolbar theme's primary color,
     * and when the theme attribute resolves to 0 textColor keeps its previous value. tintColor is
     * then derived from the theme's secondary color, or stays textColor. Icons use PorterDuff
     * SRC_IN, so the color fills only the icon's own shape.
     */
    private void applyToolbarColor(int bg)
    {
        if (bg == -1)
        {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                bg = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                textColor = bg;
            }
        }
        else
        {
            textColor = bg;
        }
        tintColor = textColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), textColor);
        }

        ImageView img;
        img = (ImageView) findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView img2;
        img2 = (ImageView) findViewById(R.id.pause);
        if (img2 != null)
        {
            img2.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null)
        {
            txt.setTextColor(textColor);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null)
        {
            txt.setTextColor(textColor);
        }
        ImageView img3;
        img3 = (ImageView) findViewById(R.id.stop);
        if (img3 != null)
        {
            img3.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //===============================================================================================
    // Activity subclass integration
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1599835188_fb94c6dfe9_activity_title);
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
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores dialog and status state, then obtains the
        // playlist: loaded through the manager when it is expandable, built from resource arrays
        // otherwise, or left to a manager operation already under way. The service is bound later,
        // in onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        int title = R.string.Shoutcastradio_1599835188_fb94c6dfe9_activity_title;
        setToolbarTitle(title);

        int layout;
        // Inflates the radio controls into the stub; the buttons live in that layout, so they are
        // looked up only after inflation.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            layout = R.layout.radio_controls;
            controlsStub.setLayoutResource(layout);
            controlsStub.setInflatedId(-1); //clear the ID of the stub before it gets replaced
            View controlsView = controlsStub.inflate();
            // A failed inflation hides the stub.
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = ColorUtils.getDefaultColor(this);
        }

        // Becomes true when a pendingItem is restored; it lowers the accepted playlist age to 0
        // below.
        boolean shoutCastScroll = false;

        // Restores what onSaveInstanceState wrote; a restored pendingItem marks an info fetch that
        // was under way when the state was saved.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingItem != null)
            {
                shoutCastScroll = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean(SHOW_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The launch intent is read only on a fresh start, so recreation does not replay its
        // auto-play track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, as after recreation mid-operation,
        // nothing new starts: the expandable flag is set on a fresh start only, and progress shows
        // if an expand is running.
        if (!Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_types,
                    R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                boolean isFirst = !showingTrackInfo && !shoutCastScroll;
                // On a plain start a saved playlist up to 86400000 ms (24 hours) old is accepted;
                // when the info dialog was showing or a fetch was pending at save time, 0 is
                // passed as the maximum age instead.
                loadPlaylist(isFirst ? 86400000L : 0L);
            }
            else
            { //build new playlist from resources
                // Non-expandable playlists are built synchronously from the four parallel resource
                // arrays, with this class's name as the playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Shoutcastradio_1599835188_fb94c6dfe9/radio_playlist_36";
                expander = expander.fromResources(this,
                        R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_files,
                        R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_titles,
                        R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_descriptions,
                        R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_types,
                        R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        //update toolbar and play/pause button colors
        applyToolbarColor(-1);
    }

    /**
     * Rotation at creation from Display.getRotation; -1 until onCreate sets it.
     */
    private int displayRotation = -1;

    /**
     * Whether the options menu keeps the refresh action; set from playlistExpandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a value saved under one key is only
     * restored if both sides use the same string.
     */
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOW_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Launch-intent extra keys; AUTO_PLAY_TRACK gives the row to play on a fresh start.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * A titleColor of -1 means no swatch color and leaves the controls background alone;
     * buttonColor goes to applyToolbarColor, where -1 likewise falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int buttonColor)
    {
        if (titleColor != -1)
        {
            toolbarColor = titleColor;
            LinearLayout media = (LinearLayout) findViewById(R.id.music_controls);
            if (media != null)
            {
                media.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(buttonColor);
    }

    @Override
    protected void setContentView()
    {
        int layout;
        layout = R.layout.audio_main;
        setContentView(layout);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout after the base class's delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The list position and playback index are saved on every pause, so restoreListPosition
        // has fresh values at the next refresh.
        saveListState();

        // Any retained-configuration flag from a previous change is reset here.
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while set; onCreate treats its presence as an info fetch under
        // way.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise no scroll
        // key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            //save the scroll position of the dialog
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SHOW_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player kind is refreshed from preferences on every start.
        PlayerType type = PodcastPreferences.getPlayerType(this);
        playerMode = type;

        // Binds once per start/stop cycle; bindRequested covers the gap until onServiceConnected
        // sets audioBound.
        if (!audioBound && !bindRequested)
        {
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so each start registers exactly one of each.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev241078.app883936.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes now for a service that is already bound; otherwise onServiceConnected does it.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // cancel(true) may interrupt the background walk, which also checks isCancelled
            // between tracks.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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

        // Cleared so the next use looks the views up again; the refresh spinner is taken down too.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled and the pending item dropped before the service
        // reference is cleared and blinking stops.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: carry on only if canWrite now says yes and a
        // request is pending; setSoundWithPermission may still ask for the storage permission
        // before acting.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrack != -1)
                {
                    setSoundWithPermission(pendingPermissionType, pendingTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types passed by setSoundWithPermission, and a
        // first result of 0 is PERMISSION_GRANTED. Other codes go to the base class. Both pending
        // fields are cleared after any result, granted or not.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    setSoundFromMenu(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    setSoundFromMenu(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    setSoundFromMenu(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrack = -1;
    }

    //===============================================================================================
    // Dialogs
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Creates dialogs for showDialog. The info dialog keeps its inflated view in trackInfoView
        // for onPrepareDialog and onSaveInstanceState, and both its OK button and cancel clear
        // showingTrackInfo.
        Dialog dialog;
        switch (id)
        {
            case INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface di, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface di)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            // Cancelling the busy dialog drops the running fetch and removes the dialog, so the
            // next showDialog creates it anew.
            case BUSY_DIALOG:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface di)
                        {
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(BUSY_DIALOG);
                            }
                        }
                    });
                    break;
                }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows or hides a heading, its line and its text depending on whether the text is set
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == INFO_DIALOG)
        {
            // Each optional section, heading, separator line and text together, shows only when
            // its text is non-empty; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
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
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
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
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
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
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog lays out its
                        // content; it happens only on this branch, when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            //restore the scroll position of the dialog
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here ends preparation, since the description is the last
                        // section.
                        return;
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
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == BUSY_DIALOG)
        {
            // Preparing the busy dialog is what starts the fetch for pendingItem. Live streams
            // query their station info unless this URI just failed, assets are read through
            // AssetInfoTask and other items through RemoteInfoTask. Each path ends in
            // showTrackInfo or the callback below, which swap the busy dialog for the info dialog.
            final AudioItem item = this.pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A URI that failed last time skips the request and opens the dialog with
                    // empty station info straight away.
                    if (isNewHtml(item.uri))
                    {
                        this.pendingItem = item;
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener()
                        {
                            @Override
                            public void onError(String url, int code)
                            {
                                // onStationInfo follows with null.
                            }

                            @Override
                            public void onStationInfo(StationInfo info)
                            {
                                // A missing or empty result records this URI, so the next request
                                // for it goes straight to the empty dialog.
                                if (info == null || info == StationInfo.empty())
                                {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // The callback posts the dialog switch to handler. The title falls back to the
                // item title when the info has none, and the stream section is emptied so only the
                // file's own fields show.
                TrackInfoCallback listener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(BUSY_DIALOG);
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoArtist = info != null ? info.artist : null;
                                    trackInfoAlbum = info != null ? info.album : null;
                                    trackInfoYear = info != null ? info.year : null;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                // Asset items are read through an AssetFileDescriptor opened from the playlist
                // folder.
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        // Path example: folder F and uri a.mp3 give F/a.mp3, while a null or empty
                        // folder uses the uri alone; with no playlist the built-in folder name is
                        // used.
                        String folder = playlist != null ? playlist.folder : "Shoutcastradio_1599835188_fb94c6dfe9/radio_playlist_36";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // A missing asset still ends the busy state: the pending fields are
                        // cleared and the info dialog opens with the item's own text.
                        pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(item, StationInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                pendingTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item the busy dialog is removed on the handler's next turn.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(BUSY_DIALOG);
                    }
                });
            }
        }
    }

    //===============================================================================================
    // ContextMenu methods
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // The menu item id carries the row index and the group id carries the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on these same
        // numbers.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        //ringtone only on phones
        if (ringtoneAllowed && isPhoneCapable())
        {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
           menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no row and goes to the base class.
        int rowIndex = item.getItemId();
        if (rowIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;

        switch (item.getGroupId())
        {
            default:
                handled = super.onContextItemSelected(item);
                break;
            // Showing the busy dialog is what starts the fetch, in onPrepareDialog.
            case 6: //track info
                if (playlist != null)
                {
                    AudioItem dtrack = playlist.getItem(rowIndex);
                    if (dtrack != null)
                    {
                        pendingItem = dtrack;
                        showDialog(BUSY_DIALOG);
                    }
                }
                break;
            // Sound actions first check WRITE_SETTINGS; without it the user is sent to the
            // settings screen and the request resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, rowIndex);
                    }
                    else
                    {
                        requestWriteSettings(1, rowIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, rowIndex);
                    }
                    else
                    {
                        requestWriteSettings(2, rowIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, rowIndex);
                    }
                    else
                    {
                        requestWriteSettings(3, rowIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(rowIndex);
                        if (track != null)
                        {
                            String trackText = buildNowPlayingText(track);
                            if (trackText.length() == 0)
                            {
                                // The fallback text uses the accent color's label when the built
                                // text is empty.
                                trackText = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: the cache service gets a PendingIntent that starts AudioService
            // at this row with this playlist's id, manager prefix and title, and inside it a
            // second PendingIntent that reloads the saved playlist through the manager.
            case 11: //download and play
                if (playlist != null)
                {
                    AudioItem ptrack = playlist.getItem(rowIndex);
                    if (ptrack != null && ptrack.isDownloadable() && !ptrack.type.isLiveStream())
                    {
                        // Fresh request codes from RequestCodes.next keep each download's
                        // PendingIntent distinct: with flags 0, an equal intent and code would
                        // make getService return the earlier one with its old extras, since extras
                        // take no part in intent matching.
                        int requestCode = RequestCodes.next();
                        boolean restartPlaylistAnyway = true;

                        Playlist current = playlist;
                        String title = ptrack.title;

                        Intent playTrack = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY", null, this, AudioService.class);
                        playTrack.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", rowIndex);
                        playTrack.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
                        if (current != null)
                        {
                            playTrack.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", current.id);
                        }

                        playTrack.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playTrack.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
                        }

                        Intent restorePlaylist = Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                        playTrack.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), restorePlaylist, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, playTrack, 0);
                        if (pi != null)
                        {
                            // With the cache service bound it is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // URI, an autoplay flag and the same PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.download(ptrack.uri, false, restartPlaylistAnyway, pi);
                            }
                            else
                            {
                                Intent q = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                q.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", ptrack.uri);
                                q.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                                q.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", pi);
                                startService(q);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: //download
                if (playlist != null)
                {
                    AudioItem qtrack = playlist.getItem(rowIndex);
                    // A plain download goes through a call or a DOWNLOAD intent, depending on
                    // whether the cache service is bound, and only for downloadable, non-live
                    // items.
                    if (qtrack != null && qtrack.isDownloadable() && !qtrack.type.isLiveStream())
                    {
                        if (cacheService == null)
                        {
                            Intent q = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            q.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", qtrack.uri);
                            q.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                            startService(q);
                        }
                        else
                        {
                            cacheService.downloadFile(qtrack.uri);
                        }
                    }
                }
                break;
            case 13: //cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem aitrack = playlist.getItem(rowIndex);
                    if (aitrack != null)
                    {
                        cacheService.cancelDownload(aitrack.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(rowIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: //pause
                // Pause and stop act only when the row is the service's current track of this same
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null && (
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(rowIndex))
                    )
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseTrack = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseTrack);
                }
                break;
            case 17: //stop
                if (audioService != null && playlist != null && (
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(rowIndex))
                    )
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopTrack = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopTrack);
                }
                break;
            case 18: //reset progress
                // Reset progress: for the row the service is on, playback stops before the saved
                // progress is set to 0; for any other row only the progress is reset, and only
                // with the cache service bound.
                if (audioService != null && playlist != null)
                {
                    boolean shouldUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(rowIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(rowIndex), 0);
                        }
                        shouldUpdate = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(rowIndex), 0);
                        shouldUpdate = true;
                    }
                    if (shouldUpdate)
                    {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting from the cache works bound or unbound, by direct call or by a DELETE
            // intent.
            case 19: //delete from cache
                if (playlist != null)
                {
                    AudioItem ditrack = playlist.getItem(rowIndex);
                    if (ditrack != null)
                    {
                        if (cacheService == null)
                        {
                            Intent q = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            q.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", ditrack.uri);
                            startService(q);
                        }
                        else
                        {
                            cacheService.removeCachedFile(ditrack.uri);
                        }
                    }
                }
                break;
        }

        return handled;
    }

    //===============================================================================================
    // ItemClickListener methods
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //===============================================================================================
    // PlaylistManager methods
    private void expandPlaylist()
    {
        // Seeds the manager's static slot with a playlist built from this screen's folder, id,
        // source and modes but without the resource arrays, then starts the EXPAND action with the
        // four resource-array ids, the file name and a save-after-expanding flag. The answer
        // arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev241078.app883936.Shoutcastradio_1599835188_fb94c6dfe9.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Shoutcastradio_1599835188_fb94c6dfe9/radio_playlist_36";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_files);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_titles);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_descriptions);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1599835188_fb94c6dfe9_track_types);

        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshProgress();
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file for the shuffle and repeat modes, separate from the
        // activity-private getPreferences file that holds the list position and playback state.
        return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Keys in the activity-private preferences written by saveListState; restoreListPosition reads
     * only the list index.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";

    //================================================================================================================
    // Activity lifecycle methods

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that state is being retained for a configuration change; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back from stopped, an expandable playlist also refreshes the ads and follows the
        // manager's last status: EXPANDED triggers a new expand, SAVED a load accepting files up
        // to a day old, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Shoutcastradio_1599835188_fb94c6dfe9_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only while needRefreshAction is set; its item is kept so
        // showRefreshProgress can expand it, and a progress request deferred in progressWhenReady
        // is replayed now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(i, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled says whether this activity consumed the item; the shuffle entries set it to
        // false after applying the mode, so the base class also sees them through the final super
        // call.
        int menuItemId = item.getItemId();
        boolean handled = true;
        switch (menuItemId)
        {
            default:
                handled = false;
                break;
            case R.id.goto_current_track:
                // In this screen goto_current_track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffle,null);
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffle,null);
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they fall through to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share:
                {
                    String msg = "";
                    Intent i = null;
                    // Share text comes from the service's now-playing text when it has a track,
                    // skipping the no_track string, with the URI appended for remote items;
                    // otherwise from the playlist's current item; otherwise from the accent
                    // color's label.
                    if (audioService != null && audioService.hasCurrentTrack())
                    {
                        String t = audioService.getNowPlayingText();
                        if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track)))
                        {
                            msg = getString(R.string.listening_to, t);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.isRemote())
                        {
                            if (msg.length() > 0)
                            {
                                msg = msg + " ";
                            }
                            msg = msg + current.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        msg = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (msg.length() == 0)
                    {
                        msg = getString(R.string.listening_to, ColorUtils.getLabel(this, accentColor));
                    }

                    i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(i);
                }
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
        }

        // The base class sees every item this activity did not consume.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    //===============================================================================================
    // SeekBar methods
    private Runnable progressTicker = new Runnable()
    {
        // Runs on the main thread through postDelayed. It writes the position to the seek bar and
        // the time text, with -1 shown as 0:00, and reposts itself one second later while the
        // service keeps playing, through the seek bar when found or else the time view.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, TICK_MILLISECONDS);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressTicker, TICK_MILLISECONDS);
                    }
                }
            }
        }
    };
}
