/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, binds to AudioService to play
 * them, and keeps the play, pause and stop buttons, the title and the elapsed time in step with
 * that service through local broadcasts. The playlist is built in one of two ways: at once from
 * resource arrays in onCreate, or by Radio248471_PlaylistManager, which loads, expands and saves
 * it in a service and answers with broadcasts. Those broadcasts replace the shared playlist field
 * and push it into AudioService. onStart binds the service and registers three receivers; onStop
 * saves an expandable playlist, cancels the cache task, unbinds and unregisters them. Context menu
 * actions carry their state across callbacks: a ringtone request moves through the write-settings
 * screen, the storage permission prompt and SetRingtoneService, while a track info request moves
 * from pendingItem through a background task to a managed dialog.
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
 * The activity is the single listener for the control buttons, list row taps and list row context
 * menus, so each of those callbacks dispatches on a view id, a row position or a menu group id.
 */
public class Radio248471 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * The last text passed to setTrackTitle, kept even when no title view exists yet. It is saved
   * across recreation and compared with the no_track string to decide whether a stop clears the
   * title.
   */
  private String statusText;

  /**
   * Reconciles cache records for every playlist row with the files on disk and with live player
   * state, off the main thread. It returns whether any record changed, so that onPostExecute
   * redraws the list only when needed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * All state (playlist, both services, recyclerView) is read through this reference.
     * doInBackground dereferences it without a null check, so it must be set before execute.
     */
    Radio248471 activity;

    @Override
    protected final Boolean doInBackground(Void... params)
    {
      // Becomes true whenever a record is unpinned, pinned, reset or given a new status below.
      // Queuing a download at the QUEUED step does not set it.
      boolean changed = false;

      // Both the playlist and the cache service are needed. If either is missing, no record is
      // touched and false is returned.
      if (activity.playlist != null && activity.audioCacheService != null)
      {
        // Both settings are read once per run. With caching disabled, isCached below is false for
        // every row, so pinned rows get unpinned and DOWNLOADED rows fall back to NONE.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queuedDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null)
        {
          // The service's current item counts only when it plays this same playlist. Otherwise
          // AudioItem.empty() stands in, so itemMatches is false for every row and any PLAYING or
          // STREAMING record is marked STOPPED.
          boolean playerConnected = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = playerConnected ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int listSize = activity.playlist.size();
          // The loop checks isCancelled on each row, so onStop can end it early. Records already
          // changed before the cancel stay changed in the cache service.
          for (int idx = 0; idx < listSize && !isCancelled(); idx++)
          {
            AudioItem item = activity.playlist.getItem(idx);
            if (item != null)
            {
              String itemUrl = item.uri;
              boolean itemMatches = item.isSameAs(currentItem);

              // Rows without a cache record skip reconciliation, but can still be given a playback
              // status by the block further down.
              if (activity.audioCacheService.isInCache(itemUrl))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                // check pinned status
                if (cacheItem.pinned)
                {
                  // check for cache file
                  boolean isCached = cacheEnabled &&
                      activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                  // A pinned row whose file is missing, or whose file name is empty, or for which
                  // caching is off, loses its pin. A pinned row whose file exists is left as it is
                  // and does not set changed.
                  if (!isCached)
                  {
                    activity.audioCacheService.setPinned(itemUrl, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // check for cache file
                  boolean isCached = cacheEnabled &&
                      activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                  // A DOWNLOADED row with its file present is promoted to pinned; without the file
                  // it is reset to NONE. Both outcomes set changed, so any such row forces a
                  // redraw.
                  if (isCached)
                  {
                    activity.audioCacheService.setPinned(itemUrl, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // The QUEUED and PLAYING/STREAMING checks read the state field of the cacheItem
                // fetched above, after the pin and downloaded handling.
                CacheItem.CacheState cacheState = cacheItem.state;

                // check if it was queued for download
                if (queuedDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                {
                  // Only downloadable, non-live rows are sent to downloadFile; live streams stay
                  // queued.
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING)
                {
                  // Example: a row recorded as STREAMING while the service now plays a different
                  // row gives itemMatches false, so the row becomes STOPPED.
                  if (!playerConnected || !itemMatches)
                  {
                    // playback of this item was interrupted, so mark it stopped
                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The service's current row then takes its status from live state: playing and
              // streaming gives STREAMING, playing gives PLAYING, paused gives PAUSED, and any
              // other state leaves it alone. This applies even when the row has no cache record.
              if (playerConnected && itemMatches)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // if the player isn't connected, just check caches for pinned items
          int listSize = activity.playlist.size();
          // This is the same pin and downloaded reconciliation as above, without any playback
          // status step, so PLAYING and STREAMING records keep their status.
          for (int idx = 0; idx < listSize && !isCancelled(); idx++)
          {
            AudioItem item = activity.playlist.getItem(idx);
            if (item != null)
            {
              String itemUrl = item.uri;

              if (activity.audioCacheService.isInCache(itemUrl))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                // check pinned status
                if (cacheItem.pinned)
                {
                  // check for cache file
                  boolean isCached = cacheEnabled &&
                      activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                  if (!isCached)
                  {
                    activity.audioCacheService.setPinned(itemUrl, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // check for cache file
                  boolean isCached = cacheEnabled &&
                      activity.audioCacheService != null &&
                      cacheItem.fileName != null &&
                      cacheItem.fileName.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                  if (isCached)
                  {
                    activity.audioCacheService.setPinned(itemUrl, true);
                  }
                  else
                  {
                    activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Boolean changed)
    {
      // Runs on the main thread. The redraw is skipped when the task was cancelled or nothing
      // changed; notifyDataSetChanged redraws every row because the loop does not track which rows
      // changed.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }

    /**
     * Nothing is rolled back here; records the loop already changed in the cache service remain
     * changed.
     */
    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Static, so its value is shared by every instance of this activity for the life of the process.
   */
  private static boolean firstRun = true;
  /**
   * Static and shared by every instance; isParentReachable asks it whether a parent activity can
   * be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * -1 means unset. onCreate fills it from ColorUtils.getDefaultColor, and share actions pass it
   * to ColorUtils.getLabel for the fallback text.
   */
  int toolbarSwatchIndex = -1;
  private int toolbarSwatch;
  private LocalBroadcastManager broadcastManager;
  /**
   * Placeholder tints only: applyToolbarTheme replaces both colors at the end of onCreate and
   * again in onToolbarSwatchReady.
   */
  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  private AudioService audioService;
  /**
   * serviceBound is set by onServiceConnected and cleared by onServiceDisconnected and onStop.
   * bindPending stops onStart and playTrack from binding again while a bind is still in flight;
   * onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * On connect, the activity takes the service's playlist if it is the same list, otherwise gives
   * the service this one when the service has none. It then carries out any auto-play request
   * saved from the start intent.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
    {
      // called when the connection with the service is established; give us the service object
      //  so we can interact with the service
      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

      serviceBound = true;

      // updatePlaybackUi reads audioService, so it has to run after the field is assigned above.
      updatePlaybackUi();

      // Resumes the blinking time display when the service was already paused on this playlist,
      // for example after returning to the screen.
      if (audioService != null &&
          isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }

      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // The service has a non-empty playlist. When it is the same list, both sides share the
        // service's instance; when it is a different list, nothing here replaces it, so the
        // service keeps playing its own list.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            // From here on the activity and the service hold one object, so index and state
            // changes made through either side are seen by both.
            playlist = servicePlaylist;
            audioService.playerType = PLAYER_TYPE_RADIO;
            // setAutoStart(false) makes the next play prepare the track again instead of assuming
            // an earlier prepare still applies.
            audioService.setAutoStart(false);
            // recyclerView is set in onCreate. Its adapter can still be null if refreshList has
            // not run yet, in which case only the service side is updated.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_RADIO;
          audioService.setAutoStart(false);
        }

        // A track index from the start intent wins over the generic pending flag. Both are
        // cleared, so a later reconnect does not replay it. Example: extra 2 gives playTrack(2),
        // then autoPlayTrack becomes -1.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }

        // With no explicit index, a pending auto-play starts from row 0.
        if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      // Only the bound flag is cleared. audioService itself keeps its reference until onDestroy
      // sets it to null.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  /**
   * When the cache service connects, its reference is stored and its data files are selected and
   * merged. When it disconnects, the bound flag and cacheSession are cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
    {
      // called when the connection with the service is established; give us the service object
      //  so we can interact with the service
      audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
      cacheBound = true;
      // setCurrentFile is called before loadAndMerge, so the merge runs after the current file has
      // been selected.
      audioCacheService.setCurrentFile("audio_cache.dat");

      audioCacheService.loadAndMerge("Radio248471_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      cacheBound = false;
      cacheSession = null;
    }
  };

  /**
   * Each tick flips the time label's visibility, which makes it blink while playback is paused.
   * stopBlinking forces it back to VISIBLE, because the timer can stop on a hidden tick.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        // blinkState starts false, so the first tick hides the label, the second shows it, and so
        // on.
        blinkState = !blinkState;
      }
    }
  });
  private boolean blinkState = false;

  private final Handler handler = new Handler();

  // device rotation at creation time
  private int rotation = -1;

  /**
   * Reads the position once, updates the seek bar and time label, then reposts itself after 1000
   * ms, but only while the service reports playing. A pause or stop therefore ends the polling
   * without any explicit cancel.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 means none is available. The label shows 0:00 while the seek bar is
          // given the raw value.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else
        {
          // With no seek bar, only the label is updated and the repost goes through
          // currentTimeView's queue instead of the seek bar's.
          int position = audioService.getPosition();
          if (position != -1)
          {
            setTimeText(TimeFormatter.format(position));
          }
          else
          {
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            currentTimeView.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private SeekBar seekBar;
  private TextView currentTimeView;

  private TextView trackTitleView;

  /**
   * These fields carry a ringtone request across the confirm dialog, the write-settings screen and
   * the permission callback. -1 means no request is pending, and every outcome resets them to -1.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;

  private Playlist playlist;
  /**
   * Overwritten in each onStart from PodcastPreferences.
   */
  private PlayerType playbackMode = PlayerType.STREAM;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True while the track info dialog is shown. It is saved across recreation, and when set,
   * onCreate loads the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  private Toast toast = null;

  // dialog members
  private View trackInfoView;
  /**
   * Track info dialog contents. They are filled before showDialog(DIALOG_TRACK_INFO), read in
   * onPrepareDialog, and saved and restored so the dialog can be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * A row index taken from the start intent, -1 for none. refreshList or onServiceConnected
   * consumes it, whichever can act first.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;

  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioReceiver;
  /**
   * Feature switches, all true here. They decide which context menu entries are added and whether
   * the matching actions run; shareInOptions also decides whether share stays in the options menu.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareInOptions = true;

  /**
   * playlistExpandable marks a playlist maintained by the manager service. needRefresh keeps the
   * refresh item in the menu. progressWhenReady remembers a spinner request made before the menu
   * existed. retainingConfig is set in onRetainCustomNonConfigurationInstance and cleared in
   * onPause.
   */
  private boolean playlistExpandable;
  private boolean retainingConfig;
  private boolean progressWhenReady;
  private boolean needRefresh;
  private MenuItem refreshMenuItem;

  /**
   * Lower-casing "Radio" and adding the suffix gives "radio_event".
   */
  private static String getAnalyticsEvent()
  {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Looks up the label lazily and caches it once found. If the layout has no such view, the call
   * does nothing.
   */
  private void setTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  /**
   * Sets the index on the local playlist, hands the list to the service and starts its play action
   * with the index. Nothing plays while the adapter or service is missing. If the service is not
   * bound yet, it binds with the same intent and returns, leaving the UI update to
   * onServiceConnected.
   */
  private void playTrack(int trackPos)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(trackPos);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The track is looked up through the adapter, so a click that arrives before refreshList has
    // created the adapter plays nothing.
    final AudioItem toPlay = adapter != null ? adapter.getItem(trackPos) : null;

    if (toPlay != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE_RADIO;
      audioService.setAutoStart(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", trackPos);

      startService(playIntent);

      // updatePlaybackUi sets the title only while trackTitleView is null, so clearing it makes
      // the next update show the new track's title.
      trackTitleView = null;
      if (!serviceBound)
      {
        // bind the service if last time we checked, it wasn't bound yet
        bindPending = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * statusText is stored even when no title view can be found, so the text still survives
   * recreation.
   */
  private void setTrackTitle(String trackTitle)
  {
    statusText = trackTitle;

    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * Checks run in this order: storage mounted, playlist present, index valid, not a live stream,
   * telephony present for the ringtone type. Each failure shows its own toast. On success,
   * SetRingtoneService receives the item, folder and type.
   */
  private void setAsRingtone(int trackPos, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        final AudioItem item = playlist.isValidIndex(trackPos) ?
          playlist.getItem(trackPos) : null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          }
          else
          {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
            {
              Intent rintoneIntent = new Intent(this, SetRingtoneService.class);
              rintoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", item);
              rintoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              rintoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", type);

              startService(rintoneIntent);
            }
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have names; any other value throws
   * IllegalArgumentException, which would also come out of the toast paths in setAsRingtone.
   */
  private String getRingtoneTypeName(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts as absent,
   * which hides and blocks the ringtone option.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Records the request first. If the permission is already granted, the action runs at once and
   * the request is cleared. Otherwise it either shows a rationale dialog or asks the system
   * directly, with the request code doubling as the action selector in onRequestPermissionsResult.
   * Example: REQUEST_SET_ALARM_SOUND (3) granted runs setAsRingtone with TYPE_ALARM.
   */
  private void requestStoragePermission(final int requestCode, final int trackPos)
  {
    pendingRequestType = requestCode;
    pendingTrackIndex = trackPos;

    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Passes the stored pendingRequestType, which equals requestCode at this
                    // point, because the listener runs later.
                    ActivityCompat.requestPermissions(Radio248471.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;

                  default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else
      {
        // request external storage permission
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else
    {
      // The permission is already held, so the requested sound type is set immediately, with no
      // system prompt.
      switch (requestCode)
      {
        case REQUEST_SET_RINGTONE:
          setAsRingtone(trackPos, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_SET_NOTIFICATION_SOUND:
          setAsRingtone(trackPos, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_SET_ALARM_SOUND:
          setAsRingtone(trackPos, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingRequestType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Below API 23 (M) there is no runtime write-settings grant, so it is treated as held.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
        Settings.System.canWrite(this) : true;
  }

  /**
   * Opens the system write-settings screen for this package after a confirm dialog.
   * onActivityResult picks the result up by REQUEST_CODE_WRITE_SETTINGS and continues with the
   * storage permission step, keeping the same pending request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackPos)
  {
    pendingRequestType = requestCode;
    pendingTrackIndex = trackPos;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                Intent writeSettings =
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                writeSettings.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
                startActivityForResult(writeSettings, REQUEST_CODE_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;

              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    // The same listener serves both buttons and tells them apart by the which argument. Dismissing
    // with back or outside touch goes to the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Reuses one Toast so rapid toggles replace its text instead of queuing new toasts. Null or
   * empty text is ignored.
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
   * True for any non-null text that differs from lastBadHtml. Example: with lastBadHtml null, any
   * live stream uri counts as new and its stream info is fetched.
   */
  private boolean isNewTrackText(String text)
  {
    return text != null && !text.equals(lastBadHtml);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The settings screen's result code is not used. The grant is checked again with
    // canWriteSettings, and only a granted check continues the chain.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
    {
      if (canWriteSettings())
      {
        // Both pending fields must still be set; requestStoragePermission then performs the action
        // or asks for storage access.
        if (pendingRequestType != -1 && pendingTrackIndex != -1)
        {
          requestStoragePermission(pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // An empty grantResults array, as on a cancelled request, skips the action just like a denial.
    // The pending fields are cleared after every code, including codes passed to super.
    switch (requestCode)
    {
      case REQUEST_SET_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // granted
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case REQUEST_SET_NOTIFICATION_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // granted
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case REQUEST_SET_ALARM_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          // granted
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        // let super handle it
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  private void refreshList()
  {
    // Without the list view there is nothing to fill, and the auto-play requests are left for
    // onServiceConnected.
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      // The first call creates the adapter with this activity as click and context menu listener;
      // later calls only swap in the current playlist.
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist, R.layout.audio_list_row_radio248471));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();

    if (playlist != null && audioService != null)
    {
      // Auto-play starts only when the service is stopped, or paused on another list, so it never
      // interrupts live playback. The request is cleared even when it did not play. Example:
      // autoPlayTrack 4 with the service playing gives no play, and the field becomes -1.
      if (autoPlayTrack >= 0)
      {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSamePlaylist))
        {
          playTrack(0);
        }
      }
      else
      {
        // With no request pending, the return leaves autoPlayPending as it is.
        return;
      }
      autoPlayPending = false;
    }
  }

  private void updateControlButtons(final boolean isPlaying)
  {
    // The pause button shows only when the service is playing this screen's playlist; in every
    // other case the play button shows. The two are never visible together.
    boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (playingThisPlaylist)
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
      if (playingThisPlaylist)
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
   * A named preferences file holding the shuffle and repeat choices, unlike the per-activity
   * getPreferences store used for the scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * A saved shuffle name takes priority, then the playlist's mode, then the service's, then
   * SEQUENTIAL. A saved name that matches no constant makes valueOf throw
   * IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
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
   * Scrolls to the saved first row, or to row 0 when nothing was saved.
   */
  private void restoreScrollPosition()
  {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int scrollPosition = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(scrollPosition);
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible (-1), together with the
   * playlist's playback state and current index. commit writes synchronously before returning.
   */
  private void saveScrollPosition()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
      {
        position = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(PREF_LIST_INDEX, position);
          if (playlist != null)
          {
            editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The playlist is handed over through the manager's static setter before the save intent is
   * started, so the service finds it when the save runs.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.action.SAVE",
        null, this, Radio248471_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Radio248471_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Prepares a freshly loaded playlist before it goes to the service. If the service's old list
   * neither matches the local playlist nor is the same as the loaded one, the service keeps its
   * list untouched. Otherwise the loaded list gets the service's position and playback state and
   * replaces the service's list.
   */
  private void syncServicePlaylist(Playlist loaded)
  {
    if (audioService != null && loaded != null)
    {
      Playlist old = audioService.getPlaylist();
      if (old != null)
      {
        if (!old.matches(playlist))
        {
          if (!old.isSameAs(loaded))
          {
            return;
          }
          // Index recovery. Keep the old list's index if the loaded list holds the service's
          // current item there. Otherwise look the current item up in the loaded list, first as an
          // item and then by its url, and fall back to -1 when there is no current item.
          int idx = old.getCurrentIndex();
          // Example: the old index 3 is kept when row 3 of the loaded list is the service's
          // current item. If the item moved, say to row 5, indexOf finds 5. If no row is equal,
          // the uri lookup is tried; a result of -1 leaves the loaded index alone.
          if (idx == -1 || !AudioItem.areSame(loaded.getItem(idx), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              idx = loaded.indexOf(current);
              if (idx == -1)
              {
                idx = loaded.indexOfUri(current.uri);
              }
            }
            else
            {
              idx = -1;
            }
          }
          if (loaded.isValidIndex(idx))
          {
            loaded.setCurrentIndex(idx);
          }
        }
        // Copies the live playback state so the list rows show the service's actual state.
        loaded.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.playerType = PLAYER_TYPE_RADIO;
    }
  }

  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  private void stopBlinking()
  {
    // The time label is forced visible because the blinker may stop right after a tick that hid
    // it.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Resets the bar and label to the start, looking the bar up if an earlier onStop dropped it.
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
    setTimeText("0:00");
  }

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

  /**
   * The four overrides below give the base activity its toolbar setting, analytics type and title,
   * and its custom-window-color choice.
   */
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio248471_activity_title);
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the controls and wires the buttons and list, restores dialog and menu state on
   * recreation, and reads the auto-play extra on a fresh start. It then either asks the manager
   * service for an expandable playlist or builds the fixed playlist from resources and shows it at
   * once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio248471_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      controlsStub.setInflatedId(-1);
      // If inflation yields no view, the stub is hidden so no empty controls area takes space.
      if (controlsStub.inflate() == null)
      {
        controlsStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null)
    {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null)
    {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (toolbarSwatchIndex == -1)
    {
      toolbarSwatchIndex = ColorUtils.getDefaultColor(this);
    }

    boolean showingTrackInfoOnEntry = false;
    if (savedInstanceState != null)
    {
      // A saved pendingItem means a track info fetch was running. It counts as showing track info,
      // which forces a fresh playlist load below.
      showingTrackInfoOnEntry = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
      showingTrackInfo = showingTrackInfoOnEntry;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
      pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
      if (pendingItem != null)
      {
        showingTrackInfoOnEntry = true;
      }

      trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL, 0);

      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
      needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
    }

    Intent startupIntent = getIntent();
    // Extras are read only on a fresh start, so a rotation does not replay the auto-play request.
    if (startupIntent != null && savedInstanceState == null)
    {
      autoPlayTrack = startupIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      startupIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }

    autoPlayPending = false;

    // first, build the playlist if it's not been started yet
    if (!Radio248471_PlaylistManager.isLoading(this))
    {
      // Whether the playlist is expandable is decided from the track types and file arrays.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio248471_track_types,
          R.array.Radio248471_track_files);

      if (playlistExpandable)
      {
        // data might be stale if it's not zero
        long maxAge = showingTrackInfo || showingTrackInfoOnEntry ? 0 : DEFAULT_EXPIRY_MILLIS_MAX_AGE;
        // needRefresh keeps the refresh item in the options menu. maxAge is either 0 or
        // DEFAULT_EXPIRY_MILLIS_MAX_AGE (86,400,000 ms).
        needRefresh = true;
        startPlaylistLoad(maxAge);
      }
      else
      {
        // The fixed playlist's id is the class name, its repeat mode is OFF and its shuffle mode
        // comes from getPlaylistMode. refreshList shows it immediately, with no broadcast round
        // trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio248471/radio_playlist_24";
        Playlist.PlaylistExpander withResources = expander.fromResources(this,
            R.array.Radio248471_track_files,
            R.array.Radio248471_track_titles,
            R.array.Radio248471_track_descriptions,
            R.array.Radio248471_track_types);
        withResources.source = Playlist.PlaylistSource.AUTOMATIC;
        withResources.shuffleMode = getPlaylistMode();
        withResources.repeatMode = Playlist.RepeatMode.OFF;
        withResources.id = getClass().getName();
        playlist = withResources.build();
        refreshList();
      }
    }
    else
    {
      // The manager is already working on the playlist. A fresh start recomputes the flags, while
      // a recreation keeps the restored ones. A running expansion shows the refresh spinner.
      if (savedInstanceState == null)
      {
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio248471_track_types,
            R.array.Radio248471_track_files);
      }

      if (Radio248471_PlaylistManager.isExpanding(this))
      {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adView);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      rotation = display.getRotation();
    }

    // -1 means the tint colors are taken from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * With -1, the primary color comes from the toolbar theme when one is set; with no theme, the
   * previous primaryColor stays. Any other argument is used directly as the color value. The
   * primary color then tints the play, pause and stop icons and the title and time text.
   */
  private void applyToolbarTheme(int colorResId)
  {
    if (colorResId == -1)
    {
      int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        colorResId = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        primaryColor = colorResId;
      }
    }
    else
    {
      primaryColor = colorResId;
    }
    // The secondary color defaults to the primary one, and a toolbar theme, if present, derives it
    // from the primary.
    secondaryColor = primaryColor;
    int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
    }

    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null)
    {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The classes counted as parents come from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onToolbarSwatchReady(int colorResId, int swatchColor)
  {
    // colorResId is applied directly as the controls' background color. swatchColor then retints
    // the controls; a swatchColor of -1 takes the theme path in applyToolbarTheme.
    if (colorResId != -1)
    {
      toolbarSwatch = colorResId;
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(toolbarSwatch);
      }
    }

    applyToolbarTheme(swatchColor);
  }

  /**
   * Reads the player type, binds the playback service unless a bind is bound or pending, and
   * registers the three local receivers, each only when none is registered. Then it refreshes the
   * controls, which does nothing until the service has connected.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playbackMode = PodcastPreferences.getPlayerType(this);

    //create and bind to the service if it's not already running
    if (!serviceBound && !bindPending)
    {
      bindPending = true;
      Intent startIntent = new Intent(
          "com.mivorio.dev241078.app883936.audio.action.START",
          null, this, AudioService.class);
      // PLAYER_TYPE_RADIO is 3 and tells the service which kind of player is binding.
      startIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET");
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
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    //connect controllers to the service
    updatePlaybackUi();
  }

  /**
   * Mirrors onStart. It saves an expandable playlist unless the manager is already saving, cancels
   * the cache task, unbinds, unregisters every receiver, and drops the cached views so they are
   * looked up again.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    // Only manager-maintained playlists are saved; the fixed resource playlist is rebuilt on each
    // create.
    if (playlistExpandable && !Radio248471_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound)
    {
      unbindService(playerConnection);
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

    // Clearing trackTitleView makes the next updatePlaybackUi set the title again.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  public void onDestroy()
  {
    // The running track info fetch is cancelled and the service reference dropped before
    // super.onDestroy. The blinker is stopped so it no longer touches the time label.
    if (pendingTask != null)
    {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;

    if (blinker != null)
    {
      blinker.stop();
    }
    super.onDestroy();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // if the playlist is refreshable, load expanded version again
    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus prevStatus = Radio248471_PlaylistManager.getStatus(this);
      if (prevStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (prevStatus == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(DEFAULT_EXPIRY_MILLIS_MAX_AGE);
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // button click callback
  //////////////////////////////////////////////////////////////////////////////

  @Override
  public void onClick(View view)
  {
    // A null view is ignored, and any other view is dispatched by its id. Prev and next move the
    // service only when it plays this playlist; otherwise they just move the local index and
    // redraw the list.
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Play pushes this screen's playlist into the service even if the service was playing
          // another list, so the button always switches playback here. The index is the playlist's
          // current one, or 0 with no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_RADIO;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
          startService(playIntent);

          getAnalyticsEvent();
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
        // Prev and next are routed to the service only while it plays this list. Otherwise the
        // local index moves, which sets the row a later play starts from.
        if (isPlayingThisPlaylist())
        {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        }
        else
        {
          if (playlist != null)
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
            Toast.makeText(Radio248471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        }
        else
        {
          if (playlist != null)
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
            Toast.makeText(Radio248471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Shuffle toggles between two modes; any mode other than SEQUENTIAL switches to
        // SEQUENTIAL.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist it counts as
        // OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode)
        {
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
      }
    }
  }

  /**
   * Broadcasts are ignored unless the service is playing this playlist, so events from another
   * player do not change this screen. That includes the case where audioService is null.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
      {
        return;
      }

      if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action))
      {
        // update the state
        String stateStr = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
        intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);

        // A missing or unknown state name makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(stateStr))
        {
          // A track is starting: its title is shown, the pause button appears and the time label
          // is reset to 0:00.
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControlButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updateControlButtons(false);
            stopBlinking();

            // A stop clears the title unless it is the no_track text.
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          case Playing:
            updatePlaybackUi();
            updateControlButtons(true);
            stopBlinking();
            break;

          case Paused:
            updateControlButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        // Every state change redraws all rows so each row's status matches the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing position extra counts as 0.
          int seekPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else
        {
          int currentPosition = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(currentPosition));
        }
      }

      else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String trackTitle = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
        // An empty title shows the no_track text. A real title is blanked while the service is
        // stopped, unless the title already shows no_track.
        if (trackTitle != null && trackTitle.length() != 0)
        {
          // if the service is stopped, don't put the track title in the views
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track)))
          {
            trackTitle = "";
          }
        }
        else
        {
          trackTitle = getString(R.string.no_track);
        }
        setTrackTitle(trackTitle);
      }

      else if (!"com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action) &&
          "com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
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
   * cacheTask is cancelled and cleared in onStop; cacheSession is cleared when the cache service
   * disconnects.
   */
  private CacheSyncTask cacheTask;
  private CacheSession cacheSession;

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Both ringtone result actions are matched but cause no UI change.
      if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  /**
   * LOADED adopts the manager's playlist, syncs it to the service, redraws and saves it.
   * NOT_LOADED starts an expansion. EXPANDED adopts the playlist without saving and hides the
   * spinner. ERROR hides the spinner only for ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if ("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist is replaced. It is true when the service exists and either
        // has no playlist or holds the same list as the old local one. Example: a service playing
        // another screen's list gives false.
        boolean updateService = !(audioService == null || (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist loaded = Radio248471_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          // Repeat is always OFF after a load, while shuffle follows getPlaylistMode.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();

          // Saves the adopted playlist with the modes applied above.
          savePlaylist();

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
          }

          updatePlaybackUi();

          // A service already paused on this playlist resumes the blinking time display.
          if (audioService != null &&
              isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = !(audioService == null || (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist expanded = Radio248471_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
        {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshList();

          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
          }
        }

        hideRefreshAction();
      }
      else if ("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusStr = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // An unknown status name makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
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

  /**
   * pendingItem is the row whose info is being fetched, and pendingTask is that fetch. lastBadHtml
   * is volatile so a write from another thread is seen by the main thread; it is compared in
   * isNewTrackText and saved across recreation.
   */
  AudioItem pendingItem;
  TrackInfoTask pendingTask;
  volatile String lastBadHtml;

  /**
   * Seeds the manager with an empty playlist carrying the folder, modes and id, then asks it to
   * expand from the four resource arrays and save afterwards. The spinner shown here is hidden by
   * the EXPANDED or ERROR_EXPANDING broadcast.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio248471_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio248471/radio_playlist_24";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio248471_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248471_track_files);
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248471_track_titles);
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248471_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248471_track_types);
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    showRefreshAction();
  }

  /**
   * The manager loads the saved file if it is no older than maxAge milliseconds. It answers with
   * LOADED, or NOT_LOADED, which leads to expandPlaylist. A maxAge of 0 is what onCreate passes
   * while track info is showing.
   */
  private void startPlaylistLoad(long maxAge)
  {
    Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248471.PlaylistManager.action.LOAD",
        null, this, Radio248471_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  private void showRefreshAction()
  {
    // When the menu does not exist yet, the request is remembered in progressWhenReady and
    // onCreateOptionsMenu replays it.
    progressWhenReady = refreshMenuItem == null;
    if (!progressWhenReady)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private void hideRefreshAction()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  private void updatePlaybackUi()
  {
    // Acts only when the service is playing this playlist. The title is set only after
    // trackTitleView was cleared. While playing, progressRunnable is scheduled after 1000 ms.
    if (audioService != null && isPlayingThisPlaylist())
    {
      if (audioService.hasCurrentTrack())
      {
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying() && currentTimeView != null)
        {
          currentTimeView.postDelayed(progressRunnable, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updateControlButtons(audioService.isPlaying());
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedState)
  {
    super.onSaveInstanceState(savedState);
    if (pendingItem != null)
    {
      savedState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
    }
    savedState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
    savedState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    // The dialog's scroll offset is read at save time so onPrepareDialog can restore it after
    // recreation.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedState.putInt(STATE_TRACK_INFO_SCROLL, trackInfoScrollY);
      }
    }
    savedState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
    savedState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    savedState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
    savedState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    savedState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
    savedState.putBoolean(STATE_NEED_REFRESH, needRefresh);
    savedState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

    savedState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set here and cleared in each onPause.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved on every pause, so refreshList can restore it after a reload.
    saveScrollPosition();
    retainingConfig = false;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // The ad reload uses the same container as onCreate.
    LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adView);
  }

  /**
   * The write-settings activity result code is kept apart from the permission codes 1 to 3.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * These codes double as action selectors in requestStoragePermission and
   * onRequestPermissionsResult.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_SET_ALARM_SOUND = 3;

  private static final int PLAYER_TYPE_RADIO = 3;

  /**
   * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Context menu group ids select the action, while each item's id carries the row position.
   */
  private static final int AUDIO_MENU_RINGTONE_GROUP_ID = 1;
  private static final int AUDIO_MENU_NOTIFICATION_SOUND_GROUP_ID = 2;
  private static final int AUDIO_MENU_ALARM_GROUP_ID = 3;
  private static final int AUDIO_MENU_SHARE_GROUP_ID = 4;
  private static final int AUDIO_MENU_MAIN_GROUP_ID = 6;
  private static final int AUDIO_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
  private static final int AUDIO_MENU_DOWNLOAD_GROUP_ID = 12;
  private static final int AUDIO_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
  private static final int AUDIO_MENU_PLAY_IMMEDIATELY_GROUP_ID = 14;
  private static final int AUDIO_MENU_QUEUE_FOR_PLAYBACK_GROUP_ID = 15;
  private static final int AUDIO_MENU_PAUSE_PLAYBACK_GROUP_ID = 16;
  private static final int AUDIO_MENU_STOP_PLAYBACK_GROUP_ID = 17;
  private static final int AUDIO_MENU_RESET_STATUS_GROUP_ID = 18;
  private static final int AUDIO_MENU_REMOVE_FROM_CACHE_GROUP_ID = 19;

  /**
   * PREFS_NAME names the shared file used by getPrefs; the list keys are written to the activity's
   * own preferences.
   */
  private static final String PREFS_NAME = "com.mivorio.dev241078.app883936.AudioActivity";
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

  /**
   * The file name the manager service loads, expands and saves.
   */
  private static final String PLAYLIST_FILENAME = "Radio248471_playlist.json";

  /**
   * Keys for the saved instance state written in onSaveInstanceState and read in onCreate.
   */
  private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
  private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_TRACK_INFO_SCROLL = "TrackInfoScrollY";

  private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_STATUS_TEXT = "StatusText";

  private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /**
   * 24 * 60 * 60 * 1000 = 86,400,000, computed in int and then widened; it stays below
   * Integer.MAX_VALUE (2,147,483,647).
   */
  private static final long DEFAULT_EXPIRY_MILLIS_MAX_AGE = 24 * 60 * 60 * 1000; // 24 hours

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;

    // Managed dialogs are created once per id and reused until removeDialog, so the per-show work
    // lives in onPrepareDialog. Closing the info dialog with OK or cancel clears showingTrackInfo.
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialogInterface, int i)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialogInterface)
              {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling the progress dialog cancels the running fetch and removes the dialog, so
            // the next request builds a fresh one.
            if (pendingTask != null)
            {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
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

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Fills the info dialog from the trackInfo fields, or starts the info fetch when the progress
    // dialog is about to show.
    switch (id)
    {
      case DIALOG_TRACK_INFO:
      {
        // Each of the artist, album, year, shoutcast and description sections is shown with its
        // heading and line only when its text is non-empty; otherwise all three views are GONE.
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
          {
            // An empty or missing title shows the track_has_no_title text.
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
              trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null)
            {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                // The scroll is posted so it runs after layout, when the restored offset can take
                // effect.
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else
          {
            if (headingView != null)
            {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null)
            {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null)
            {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
      {
        // Starts the fetch for pendingItem. A live stream gets a StreamInfoTask unless its uri
        // equals lastBadHtml, in which case the empty info is shown at once. An asset gets an
        // AssetInfoTask, and anything else a RemoteInfoTask. A null item simply dismisses the
        // progress dialog.
        final AudioItem item = pendingItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            if (isNewTrackText(item.uri))
            {
              pendingItem = item;

              StreamInfoTask streamTask = new StreamInfoTask(new ShowTrackInfoListener(this, item));
              pendingTask = streamTask;
              streamTask.execute(new String[] {item.uri});
            }
            else
            {
              showTrackInfo(item, StationInfo.empty());
            }
          }
          else
          {
            pendingItem = item;
            // The callback clears the pending state, then posts the dialog work to the handler
            // created with the activity. Without info, album, artist and year become empty strings
            // and the title falls back to the item's title.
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
                    public void run()
                    {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                      trackInfoAlbum = info != null ? info.album : "";
                      trackInfoArtist = info != null ? info.artist : "";
                      trackInfoYear = info != null ? info.year : "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            };

            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              pendingTask = assetTask;
              try
              {
                String assetFile = item.uri;
                // Assets sit under the playlist folder. Example: folder
                // "Radio248471/radio_playlist_24" and uri "a.mp3" open
                // "Radio248471/radio_playlist_24/a.mp3"; an empty folder uses the uri as it is.
                String audioFolder = playlist != null ? playlist.folder : "Radio248471/radio_playlist_24";
                if (audioFolder != null && !"".equals(audioFolder))
                {
                  assetFile = audioFolder + "/" + assetFile;
                }
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
              }
              catch (IOException e)
              {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;

                if (handler != null)
                {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            }
            else
            {
              RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
              pendingTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        }
        else
        {
          if (handler != null)
          {
            // With no item to look up, the progress dialog is dismissed. The dismissal is posted
            // because this runs inside onPrepareDialog.
            handler.post(new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Receives stream info for a live item. StationInfo.empty() is compared by identity and yields
   * only the title and description. A real result adds the song title under the station title and
   * five status lines.
   */
  void showTrackInfo(final AudioItem item, final StationInfo info)
  {
    pendingTask = null;
    pendingItem = null;

    if (handler != null)
    {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if (info != null && info != StationInfo.empty())
          {
            // Example: station "X" with song "Y" gives a title of X, two line separators, then Y.
            // An empty song title leaves just X.
            String delimiter = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ?
                item.title + delimiter + delimiter + info.getSongTitle() :
                item.title;

            // A nonzero status selects the online text. Each statistic takes its own line.
            trackInfoShoutcast =
                getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + delimiter +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delimiter +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + delimiter +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + delimiter +
                    getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewTrackText(item.uri);
        }
      });
    }
  }

  /**
   * Applies the mode to the local and the service playlists, which may be one object, and persists
   * its name so getPlaylistMode returns it later. A toast appears only when text is given; the
   * menu paths pass null.
   */
  private void setPlaybackMode(Playlist.ShuffleMode mode, String text)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }

    if (text != null && text.length() > 0)
    {
      showToast(text);
    }
  }

  /**
   * Sets the mode on the service and the local playlist and stores it under PREF_REPEAT_MODE. The
   * load, expand and resource-build paths shown here set repeat to OFF without reading that key.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String text)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (text != null && text.length() > 0)
    {
      showToast(text);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // With shareInOptions set, share is always shown in the action bar with its own icon;
    // otherwise it is removed from the menu.
    if (shareInOptions)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only when needRefresh is set, and it is kept so showRefreshAction can
    // expand it. A spinner requested before the menu existed is shown now.
    if (needRefresh)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
      {
        showRefreshAction();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;

    // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives them.
    // The repeat cases count as handled only when a playlist exists.
    switch (item.getItemId())
    {
      case R.id.shuffle_mode_on:
        handled = false;
        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        handled = false;
        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        handled = false;
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        handled = false;
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        handled = false;
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      case R.id.share:
      {
        String text = "";
        // Share text prefers the service's now-playing title, then adds the current item's uri
        // when it is remote. Without a current service track, it uses the playlist's current row;
        // when the text is still empty, it uses the label of the default color.
        if (audioService != null && audioService.hasCurrentTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null &&
              title.length() > 0 &&
              !title.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null &&
              currentItem.isRemote())
          {
            if (text.length() > 0)
            {
              text += " ";
            }
            text += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0)
        {
          text = getString(R.string.listening_to, ColorUtils.getLabel(this, toolbarSwatchIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
      }

      case R.id.goto_current_track:
        // This always shows the no_current_track toast; no scrolling happens.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved first so refreshList restores it when the expanded playlist
        // arrives.
        saveScrollPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    if (!handled)
    {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * Example: title "Song", artist "A", no album, year "C" gives "Song (A, C)". isRemote adds a
   * space and the url. With no title, the url alone is used. The result is always wrapped in the
   * listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String trackTitle = "";

    if (item != null)
    {
      if (item.title != null && item.title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Commas separate only the parts that exist. Example: no artist, album "B", year "C" gives
        // " (B, C)", and a lone year "C" gives " (C)".
        String subtitle = "";
        if (hasArtist || hasAlbum || hasYear)
        {
          subtitle += " (";
          if (hasArtist)
          {
            subtitle += artist;
            if (hasAlbum)
            {
              subtitle += ", " + album;
            }
            if (hasYear)
            {
              subtitle += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            subtitle += album;
            if (hasYear)
            {
              subtitle += ", " + year;
            }
          }
          else if (hasYear)
          {
            subtitle += year;
          }

          subtitle += ")";
        }
        trackTitle = item.title + subtitle;

        if (item.isRemote())
        {
          if (trackTitle.length() > 0)
          {
            trackTitle += " ";
          }
          trackTitle += item.uri;
        }
      }
      else if (item.uri != null && item.uri.length() > 0)
      {
        // An item with no title falls back to its uri, and with neither the wrapped text is empty.
        trackTitle = item.uri;
      }
    }

    return getString(R.string.listening_to, trackTitle);
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position < 0)
    {
      return;
    }

    playTrack(position);

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
  {
    // Each entry's id is the row position and its group id chooses the action, which
    // onContextItemSelected decodes. Invalid positions get no entries at all.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem contextItem = playlist.getItem(position);
      if (contextItem != null)
      {
        contextMenu.setHeaderTitle(contextItem.title);
        contextMenu.add(AUDIO_MENU_MAIN_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry appears only on devices with telephony, the same check setAsRingtone
      // applies.
      if (ringtoneAllowed && hasTelephony())
      {
        // we'll get external storage permission if we need it when they click the item
        contextMenu.add(AUDIO_MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed)
      {
        // we'll get external storage permission if we need it when they click the item
        contextMenu.add(AUDIO_MENU_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed)
      {
        // we'll get external storage permission if we need it when they click the item
        contextMenu.add(AUDIO_MENU_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed)
      {
        contextMenu.add(AUDIO_MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id carries the row position; -1 passes the item to super unhandled.
    int itemIndex = item.getItemId();

    boolean hasId = false;
    if (itemIndex != -1)
    {
      hasId = true;
    }

    if (hasId)
    {
      switch (item.getGroupId())
      {
        case AUDIO_MENU_MAIN_GROUP_ID:
          // show info
          if (playlist != null)
          {
            // The progress dialog's preparation starts the fetch for this row.
            AudioItem infoItem = playlist.getItem(itemIndex);
            if (infoItem != null)
            {
              pendingItem = infoItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case AUDIO_MENU_RINGTONE_GROUP_ID:
        {
          if (ringtoneAllowed)
          {
            // Write-settings access is requested first when missing, and its result continues to
            // the storage permission step. Otherwise the storage step runs directly.
            if (!canWriteSettings())
            {
              requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
            }
            else
            {
              requestStoragePermission(REQUEST_SET_RINGTONE, itemIndex);
            }
          }
          break;
        }

        case AUDIO_MENU_NOTIFICATION_SOUND_GROUP_ID:
        {
          if (notificationAllowed)
          {
            if (!canWriteSettings())
            {
              requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
            }
            else
            {
              requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
            }
          }
          break;
        }

        case AUDIO_MENU_ALARM_GROUP_ID:
        {
          if (alarmAllowed)
          {
            if (!canWriteSettings())
            {
              requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
            }
            else
            {
              requestStoragePermission(REQUEST_SET_ALARM_SOUND, itemIndex);
            }
          }
          break;
        }

        case AUDIO_MENU_SHARE_GROUP_ID:
          if (shareAllowed)
          {
            Intent shareIntent = null;

            if (playlist != null)
            {
              AudioItem shareItem = playlist.getItem(itemIndex);
              if (shareItem != null)
              {
                String shareText = buildNowPlayingText(shareItem);
                if (shareText.length() == 0)
                {
                  shareText = getString(R.string.listening_to,
                      ColorUtils.getLabel(this, toolbarSwatchIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                Toast.makeText(Radio248471.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;

        case AUDIO_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
        {
          // Builds a play intent for this row and wraps it in a PendingIntent the cache fires
          // after downloading. It also embeds a PendingIntent that reloads the playlist file. Each
          // PendingIntent gets its own RequestCodes.next code, so one does not replace the other.
          if (playlist != null)
          {
            AudioItem cacheItem = playlist.getItem(itemIndex);
            if (cacheItem != null && cacheItem.isDownloadable() &&
                !cacheItem.type.isLiveStream())
            {
              int requestCode = RequestCodes.next();
              String title = cacheItem.title;
              Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
                  null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", itemIndex);
              playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
              if (playlist != null)
              {
                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio248471_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty())
              {
                playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
              }
              Intent loadIntent = Radio248471_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
              playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null)
              {
                // With the cache service connected, the download is handed over directly;
                // otherwise an intent starts AudioCacheService with the same uri and autoplay
                // intent.
                if (audioCacheService != null)
                {
                  audioCacheService.download(cacheItem.uri, false, true, autoplayIntent);
                }
                else
                {
                  Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", cacheItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(cacheIntent);
                }

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }

        case AUDIO_MENU_DOWNLOAD_GROUP_ID:
        {
          if (playlist != null)
          {
            AudioItem cacheItem = playlist.getItem(itemIndex);
            if (cacheItem != null && cacheItem.isDownloadable() &&
                !cacheItem.type.isLiveStream())
            {
              // Plain download without autoplay, either directly or through an intent when the
              // cache service is not connected.
              if (audioCacheService == null)
              {
                Intent cacheIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", cacheItem.uri);
                cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
              else
              {
                audioCacheService.downloadFile(cacheItem.uri);
              }
            }
          }
          break;
        }

        case AUDIO_MENU_CANCEL_DOWNLOAD_GROUP_ID:
        {
          // Cancelling needs a connected cache service; otherwise nothing happens.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem cacheItem = playlist.getItem(itemIndex);
            if (cacheItem != null)
            {
              audioCacheService.cancelDownload(cacheItem.uri);
            }
          }
          break;
        }

        case AUDIO_MENU_PLAY_IMMEDIATELY_GROUP_ID:
        case AUDIO_MENU_QUEUE_FOR_PLAYBACK_GROUP_ID:
        {
          // Both entries play the row at once through playTrack.
          playTrack(itemIndex);

          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
        break;

        case AUDIO_MENU_PAUSE_PLAYBACK_GROUP_ID:
        {
          // Pause and stop act only when this row is the service's current track on this playlist.
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemIndex))
          {
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }

        case AUDIO_MENU_STOP_PLAYBACK_GROUP_ID:
        {
          if (audioService != null && playlist != null &&
              playlist.isSameAs(audioService.getPlaylist()) &&
              playlist.isCurrentIndex(itemIndex))
          {
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }

        case AUDIO_MENU_RESET_STATUS_GROUP_ID:
          boolean needsRefresh = false;
          // For the service's current row, playback stops and the saved progress returns to 0. For
          // any other row, only the progress is reset, which needs the cache service. The list is
          // redrawn whenever something changed.
          if (audioService != null && playlist != null)
          {
            if (playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemIndex))
            {
              audioService.playerType = PLAYER_TYPE_RADIO;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
              }
              needsRefresh = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
              needsRefresh = true;
            }

            if (needsRefresh)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case AUDIO_MENU_REMOVE_FROM_CACHE_GROUP_ID:
        {
          if (playlist != null)
          {
            AudioItem cacheItem = playlist.getItem(itemIndex);
            if (cacheItem != null)
            {
              // A cached file is removed through the service when connected, otherwise through a
              // DELETE intent.
              if (audioCacheService == null)
              {
                Intent deleteFileIntent = new Intent("com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                deleteFileIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI", cacheItem.uri);
                startService(deleteFileIntent);
              }
              else
              {
                audioCacheService.removeCachedFile(cacheItem.uri);
              }
            }
          }
          break;
        }

        default:
          // Unknown groups go to super; every matched group returns true below, whether or not it
          // acted.
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }
}
