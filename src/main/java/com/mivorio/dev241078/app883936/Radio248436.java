/*
 * Drives a radio playlist screen: it shows the tracks in a RecyclerView, controls a bound
 * AudioService by sending it action intents, and lets the user pick a track, share it, set it as a
 * ringtone or manage its cached copy. The playlist either comes straight from resource arrays or
 * is loaded and expanded by the Radio248436_PlaylistManager service, which answers through local
 * broadcasts. Those broadcasts and the audio service's state broadcasts are received by inner
 * receivers that update the shared playlist, audioService and control views. onCreate builds the
 * views and starts the playlist work. onStart binds the service and registers the receivers, and
 * onStop undoes both, so the receivers run only while the activity is started.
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
 * Acts as the click listener for the playback buttons and as the item-click and context-menu
 * listener for its own PlaylistAdapter, so taps and long-presses on rows come back into this
 * class.
 */
public class Radio248436 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {
	
	private static boolean									isFirstRun		= true;
	/**
	 * One checker is shared by every instance of this activity, because the field is static.
	 */
	private static MivorioActivity.ParentChecker			parentChecker	= new MivorioActivity.ParentChecker();
	
	/**
	 * Stays -1 until onCreate resolves it with ColorUtils.getDefaultColor. The share actions then
	 * pass it to ColorUtils.getLabel to build the fallback message text.
	 */
	int														appNameIndex	= -1;
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent screen can be reached, using the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio248436_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad again into the same container that onCreate filled, once the base
		// class has handled its delayed ad step.
		AdManager.loadContentAd(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	// --------------------------------------Audio----------------------------------------------
	private AudioService									audioService;
	/**
	 * Is set only by cacheServiceConnection. While it is null, the cache actions in
	 * onContextItemSelected send intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService								audioCacheService;
	/**
	 * Tracks the binding of cacheServiceConnection. It is set on connect and cleared on
	 * disconnect.
	 */
	private boolean											cacheBound;
	private CacheSession										cacheTask;
	/**
	 * Runs in onStop's cleanup. If it is running, it is cancelled there so the background pass
	 * stops before the activity's references go away.
	 */
	private CacheSyncTask									cacheSyncTask;
	/**
	 * When true, the first track (index 0) is played once both the playlist and the bound service
	 * are available. The check happens in refreshPlaylistView or onServiceConnected, whichever
	 * runs with both present.
	 */
	private boolean											autoPlayPending;
	/**
	 * Holds the playlist shown in the list. It can be replaced by the service's own instance in
	 * onServiceConnected, or by a freshly loaded one in PlaylistManagerReceiver, so other code
	 * must not keep an old reference to it.
	 */
	private Playlist										playlist;
	/**
	 * Holds the track index taken from the launching intent's "AutoPlayTrack" extra. -1 means
	 * nothing to auto-play, and the value is reset to -1 after it has been used once.
	 */
	private int												autoPlayTrack			= -1;
	private AudioServiceReceiver							audioReceiver;
	private PlaylistManagerReceiver							playlistReceiver;
	/**
	 * The handler is created with the activity on the main thread. Runnables posted to it
	 * therefore touch dialogs and fields on the UI thread, even when a lookup callback arrives
	 * from elsewhere.
	 */
	private final Handler									handler					= new Handler();
	/**
	 * Holds the display rotation read at the end of onCreate. It stays -1 if no default display
	 * was returned.
	 */
	private int												displayRotation			= -1;
	// --------------------------------------------------------------------------------------------------
	
	// --------------------------------------Track Info-------------------------------------------------------------
	private View											trackInfoView;
	/**
	 * Holds the vertical scroll offset of the track info dialog. It is saved in
	 * onSaveInstanceState and applied again when the description is shown in onPrepareDialog.
	 */
	int														trackInfoScrollY;
	/**
	 * These strings hold the content of dialog 2. setTrackInfo fills them, onPrepareDialog shows
	 * each one only when it is non-empty, and they survive recreation through the saved bundle.
	 */
	String													trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * Holds the item whose details dialog 3 is fetching. Because it is saved under
	 * "GettingTrackInfo", a lookup cut short by recreation is started again when the dialog is
	 * prepared.
	 */
	AudioItem												pendingItem;
	/**
	 * Holds the running lookup task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask											infoTask;
	/**
	 * True while dialog 2 should be displayed. onPrepareDialog skips filling the dialog while this
	 * is false, and either dialog button clears it.
	 */
	boolean													showingTrackInfo;
	/**
	 * isDifferentFromLastBad compares stream URIs against this value. When a URI matches, the
	 * network lookup is skipped and the dialog opens with empty station info.
	 */
	volatile String											lastBadHtml;
	// --------------------------------------------------------------------------------------------------
	
	// --------------------------------------Playlist----------------------------------------------
	private boolean											playlistExpandable;
	/**
	 * Set when the activity hands over its non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean											retainingConfig;
	protected RecyclerView									recyclerView;
	protected LinearLayoutManager							layoutManager;
	/**
	 * Holds the refresh item from the last inflated options menu. It is null when the menu has not
	 * been built yet or the item was removed, and showRefreshAction relies on that.
	 */
	private MenuItem										refreshMenuItem;
	/**
	 * Remembers that the refresh progress should be shown but could not be, because the menu item
	 * did not exist yet. onCreateOptionsMenu checks the flag and expands the item once it is
	 * created.
	 */
	private boolean											progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
	 * playlists and survives recreation through the saved bundle.
	 */
	private boolean											refreshActionNeeded;
	
	// --------------------------------------------------------------------------------------------------
	
	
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
	
	// --------------------------------------Music Controls-----------------------------------------------
	private int												toolbarColor;
	
	@Override
	protected void onToolbarSwatchReady(int normal, int dark) {
		// The value -1 means no swatch colour was found, so the controls keep their current
		// background. The dark colour is still passed on below.
		if (normal != -1) {
			toolbarColor = normal;
			LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controls != null) controls.setBackgroundColor(toolbarColor);
		}
		// Passing -1 here makes applyThemeColor fall back to the toolbar theme's primary colour.
		applyThemeColor(dark);
	}
	// --------------------------------------------------------------------------------------------------
	
	// --------------------------------------Permissions----------------------------------------------
	private int												pendingPermissionType		= -1;
	private int												pendingPermissionPosition	= -1;
	
	// --------------------------------------------------------------------------------------------------
	
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	// --------------------------------------Ringtone-----------------------------------------------
	private PlayerType										playerType		= PlayerType.STREAM;
	private SetRingtoneReceiver								ringtoneReceiver;
	private LocalBroadcastManager							broadcastManager;
	/**
	 * A single Toast is reused so that a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast											toast			= null;
	private int												themeColor						= 0xDFFFFFFF;
	private int												toolbarTextColor				= 0xDFFFFFFF;
	private boolean											serviceBound					= false;
	private boolean											bindRequested					= false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which of them
	 * onContextItemSelected will act on.
	 */
	private boolean											ringtoneEnabled					= true;
	private boolean											notificationEnabled				= true;
	private boolean											alarmEnabled					= true;
	private boolean											shareEnabled					= true;
	private boolean											showShareAction					= true;
	/**
	 * Flipped on each blink tick to alternate the time text between visible and invisible.
	 */
	private boolean											titleBlink						= false;
	private SeekBar											seekBar;
	private TextView										currentTimeView;
	private TextView										trackTitleView;
	private String											statusText;
	private ImageButton										playButton;
	private ImageButton										pauseButton;
	private ImageButton										stopButton;
	
	/**
	 * Ignores null or empty text. The first call creates the shared Toast with blank text, and
	 * later calls only swap its text and show it again.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		// After the base setup, this method inflates the control bar, wires the buttons and list,
		// restores saved state, and then either builds the playlist at once or starts or waits for
		// the playlist manager.
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio248436_activity_title);
		// Replaces the stub with the radio control layout. Passing NO_ID as the inflated id lets
		// the inflated root keep the id from its own layout instead of taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only if it has not been cached yet and gets this activity as
		// listener only when the layout contains it.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that changes to the adapter contents do not change its own
		// size, so it can skip a full relayout on updates.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameIndex == -1) {
			appNameIndex = ColorUtils.getDefaultColor(this);
		}
		boolean restoringInfo;
		// restoringInfo becomes true when the info dialog was showing or a lookup was in progress.
		// For example, after a rotation with the dialog open, the load below is given a maximum
		// age of 0 instead of 86400000 ms (24 hours).
		if (bundle != null) {
			restoringInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringInfo;
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// Shows the restored status line again. setTrackTitle also stores it back into
			// statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, the playlist is either loaded from its saved file (expandable
		// lists) or built directly from the four resource arrays and shown immediately. When a
		// load or expansion is still running, for example across a rotation, its result arrives
		// through PlaylistManagerReceiver once onStart registers it.
		if (!Radio248436_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio248436_track_types,
				R.array.Radio248436_track_files);
			if (playlistExpandable) {
				refreshActionNeeded = true;
				// Passes a maximum age in milliseconds to the manager. 86400000 equals 24 hours,
				// and 0 is used when track info was showing or being restored.
				loadPlaylist(!showingTrackInfo && !restoringInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio248436/radio_playlist_1";
				// The four arrays are read in parallel (files, titles, descriptions, types), so
				// entry i of each belongs to the same track.
				Playlist.PlaylistExpander filled = builder.fromResources(this, R.array.Radio248436_track_files,
					R.array.Radio248436_track_titles,
					R.array.Radio248436_track_descriptions,
					R.array.Radio248436_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getPlaylistMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				// The playlist id is the activity's class name. Other code uses it to recognise
				// this list in the service, in the PLAYLIST_ID extra and in isSameAs checks.
				filled.id = getClass().getName();
				playlist = filled.build();
				refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				// The flags are recomputed only on a fresh start. After recreation they were
				// already restored from the bundle above.
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio248436_track_types, R.array.Radio248436_track_files);
			}
			if (Radio248436_PlaylistManager.isExpanding(this)) {
				// Shows refresh progress while an expansion is still running. If the menu does not
				// exist yet, showRefreshAction defers the display.
				showRefreshAction();
			}
		}
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// Passing -1 makes the control tint come from the toolbar theme, until a palette swatch
		// later calls onToolbarSwatchReady.
		applyThemeColor(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		// Share is pinned to the action bar with its own icon when showShareAction is set and
		// removed otherwise. Refresh is kept only for expandable playlists.
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// add share to action bar if shown
		if (showShareAction) {
			MenuItem menu_item = menu.findItem(R.id.share);
			if(menu_item != null) {
				menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menu_item != null) {
					menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menu_item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else { 
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Catches up on a progress display that was requested before this menu item existed.
			if (progressWhenReady) showRefreshAction();
		} else { 
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class receives the inflater and false as an extra argument besides the menu.
		return super.onCreateOptionsMenu(inflater, menu, false); // options menu
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// consumed decides whether the superclass also sees the item. The two shuffle cases leave
		// it false, so those items go on to the superclass as well.
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			consumed = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat entries count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.refresh:
			// The scroll position is stored first, so that restoreScrollPosition after the
			// expansion returns to the same row.
			saveScrollPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;
		case R.id.share:
			// The message comes from the first source that gives text: the service's now-playing
			// text (unless it equals the "no track" string) followed by the item's URI if the item
			// is remote; otherwise the playlist's current item; otherwise the app label. For
			// example, now-playing text "Song X" on a remote item with URI U gives the
			// listening_to text for "Song X", a space, then U.
			String messageText = "";
			if ((audioService != null) && (audioService.hasCurrentTrack())) {
				String currentText = audioService.getNowPlayingText();
				if ((currentText != null) && (currentText.length() > 0) &&
						!currentText.equals(getString(R.string.no_track))) {
					messageText = getString(R.string.listening_to, currentText);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if ((audioItem != null) && audioItem.isRemote()) {
					if (messageText.length() > 0) messageText += " ";
					messageText += audioItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				messageText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (messageText.length() == 0) messageText = getString(R.string.listening_to,
				ColorUtils.getLabel(this, appNameIndex));
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
			startActivity(shareIntent);
			consumed = true;
			break;
		case R.id.stop:
			// The stop action is sent as an explicit intent to the service's own class, so it is
			// delivered to the running instance.
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null,
				this, audioService.getClass()));
			consumed = true;
			break;
		default:
			break;
		}
		// Returns true for handled items and otherwise lets the superclass decide.
		return consumed ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View view) {
		// Every control reaches the service through startService with one of its action strings.
		// Previous and next move the playlist locally when the service is not playing this list.
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Hands over the displayed playlist before starting playback. Player type 3 is
					// set both on the service field and in the intent extra. The index is the
					// playlist's current one, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent nextIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int current = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					nextIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", current);
					nextIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
					startService(nextIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// When the service is playing this same list, the service moves between tracks.
				// Otherwise only the local cursor moves, and the adapter is redrawn so the
				// highlighted row follows it.
				if (isPlaybackActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) // allow simulating track changes
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter(); // make the highlight look right
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				break;
			case R.id.next:
				if (isPlaybackActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) // allow simulating track changes
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter(); // make the highlight look right
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
				break;
			case R.id.indicator_shuffle:
				// The toggle reads the stored mode through getPlaylistMode, so it flips whatever
				// was last saved in the preferences.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Each press moves to the next repeat mode in a cycle: OFF to ONE_TRACK, ONE_TRACK
				// to ALL_TRACKS, ALL_TRACKS to OFF. With no playlist the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			default:
				break;
			}
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
		// bound, are ignored.
		if (position < 0) { return; }
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu stores the playlist position as the menu item id and the action
		// as the group id, and this method reads them back. The id -1 means a menu parent item,
		// which goes to the superclass.
		int position = item.getItemId();
		if (position == -1) { // parent item
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// Storing the item and showing dialog 3 starts the lookup. onPrepareDialog reads
		// pendingItem and starts the matching info task.
		case 6: // track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// For each sound kind, the system setting must be writable first. If it is not, the user
		// is sent to the system screen, and the kind and position are remembered so the work can
		// continue in onActivityResult.
		case 1: // ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			break;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			break;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			break;
		case 4: // share
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem == null) {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
					} else {
						String messageText = buildNowPlayingText(audioItem);
						if (messageText.length() == 0) {
							messageText = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameIndex));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
					}
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		// Only downloadable items that are not live streams qualify. The download is given a
		// PendingIntent that starts AudioService with this track, the playlist id and a nested
		// PendingIntent that reloads the saved playlist file, so playback can begin once the file
		// is cached.
		case 11: // download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next. This
					// keeps the play intent and the nested load intent from being matched to one
					// another or to earlier intents.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = this.playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.mivorio.dev241078.app883936.audio.action.PLAY",
						null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_ID",
							currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_MANAGER_PREFIX",
						Radio248436_PlaylistManager.getActionPrefix());
					if ((title != null) && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev241078.app883936.extra.TITLE", title);
					}
					Intent loadIntent = Radio248436_PlaylistManager.createLoadIntent(this,
						"Radio248436_playlist.json");
					playIntent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// If the system returns no PendingIntent, the user is told and the download is
					// not started.
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						break;
					}
					// A bound cache service is called directly. Otherwise the same request goes to
					// AudioCacheService as a DOWNLOAD intent carrying the autoplay intent.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
					} else {
						Intent cacheIntent = new Intent(
							"com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI",
							audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY_INTENT",
							autoplayIntent);
						startService(cacheIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		// This does the same as the previous case, but with autoplay off, so the file is only
		// downloaded.
		case 12: // download later
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent(
							"com.mivorio.dev241078.app883936.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI",
							audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;
		case 13: // remove from cache
			// Cancelling needs the bound cache service. There is no intent fallback for this case.
			if ((playlist != null) && (audioCacheService != null)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16: // pause
			// Pause and stop act only when the service is playing this list and the chosen row is
			// the current track. Auto-start is also switched off in these cases.
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;
		case 17: // stop
			if ((audioService != null) && (playlist != null)
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent stopIntent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case 18:
			// Sets the track's saved progress back to 0. If the track is the one currently
			// playing, playback is stopped first. The list is redrawn only when something changed.
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19: // delete cached file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						// A bound cache service removes the file directly. Otherwise a DELETE
						// intent carries the URI to AudioCacheService.
						audioCacheService.removeCachedFile(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent(
							"com.mivorio.dev241078.app883936.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev241078.app883936.extra.FROM_URI",
							audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every group handled above counts as consumed, even when its preconditions failed and
		// nothing happened.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Builds menu entries only for a valid position. Each entry gets the position as its item
		// id and the action as its group, which is how onContextItemSelected decodes them. The
		// header shows the track title, or a generic title if no item was found.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony. Notification and alarm
			// sounds do not need it.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, 
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) menu.add(4, position, 0,
				R.string.audio_context_menu_share);
		}
	}
	
	// --------------------------------------Audio Player Control-----------------------------------------------
	
	private void playTrack(int position) {
		// Moves the playlist cursor, then takes the item from the adapter. Nothing is played when
		// there is no adapter or no item at that position. With a service, this sends a play
		// intent for the position and then either binds (reusing the same intent) or refreshes the
		// controls immediately.
		if (playlist != null) playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ?
			adapter.getItem(position) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent nextIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				nextIntent.putExtra("com.mivorio.dev241078.app883936.extra.TRACK_INDEX", position);
				startService(nextIntent);
				// Clearing the cached view makes updatePlaybackState look up and set the track
				// title again.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(nextIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackState();
				}
			}
		}
	}
	
	private boolean canWriteSettings() {
		boolean permitted = true;
		// From API 23 on, writing system settings needs the user's special grant. Below that the
		// check passes.
		if (Build.VERSION.SDK_INT >= 23) {
			permitted = android.provider.Settings.System.canWrite(this);
		}
		return permitted;
	}

	/**
	 * The positive button opens the system's write-settings screen for this package with request
	 * code 50, and the answer comes back in onActivityResult. Declining or cancelling clears the
	 * pending type and position.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int position) {
		pendingPermissionType = ringtoneType;
		pendingPermissionPosition = position;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev241078.app883936"));
					startActivityForResult(intent, 50);				
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionPosition = -1;
					break;
				}
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes back from the write-settings screen. The grant is checked again,
		// and when one is pending the storage-permission step continues with the remembered kind
		// and position.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingPermissionPosition != -1)) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionPosition);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns true only when external storage is in the MEDIA_MOUNTED state.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private static String getEventName() {
		// This returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	
	// --------------------------------------Ringtone-----------------------------------------------
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The request code is the ringtone kind (1, 2 or 3) and is mapped to the matching
		// RingtoneManager type. The position comes from the pending field. Both pending values are
		// cleared afterwards on every path, including unknown codes.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}
	
	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException, so callers may only pass the three types handled here.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int id;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}
	
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
	                                  DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		// Dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}
	
	private boolean hasTelephony() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports a
		// device without a phone radio.
		return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	// --------------------------------------------------------------------------------------------------
	
	private boolean cacheFileExists(String fileName) {
		// Returns false without a cache service or a file name. Otherwise it checks whether the
		// file at the service's path for that name exists on disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	// Brings the cache states in line with the playlist and the current playback state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute(). doInBackground reads the activity's playlist and services
		 * through it on a worker thread.
		 */
		Radio248436 activity;
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Goes through every playlist item that is in the cache. A pinned item is unpinned when
		 * caching is off or its file is gone. An unpinned DOWNLOADED item is pinned if its file
		 * exists, or reset to NONE otherwise. With a service, queued items are also started, stale
		 * playing states become STOPPED, and the service's current item gets its live state.
		 * Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean hasCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item serves as the comparison
					// target, so no row matches as current.
					AudioItem current = hasCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every iteration, so cancel(true) in onStop ends
					// the pass early.
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						final String from_uri = audioItem.uri;
						final boolean isCurrent = audioItem.isSameAs(current);
						if (activity.audioCacheService.isInCache(from_uri)) {
							CacheItem item = activity.audioCacheService.getCacheItem(from_uri);
							if (item.pinned) {
								if (!(cacheEnabled && activity.cacheFileExists(item.fileName))) {
									activity.audioCacheService.setPinned(from_uri, false);
									changed = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
									activity.audioCacheService.setPinned(from_uri, true);
								} else {
									activity.audioCacheService.setStatus(from_uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = item.state;
							// Queued items are downloaded only when auto-download is enabled, and
							// never for live streams.
							if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) && (!hasCurrent || !isCurrent)) {
								activity.audioCacheService.setStatus(from_uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current row takes STREAMING or PLAYING while the service plays, or
						// PAUSED while it is paused. In any other service state the row is left
						// unchanged.
						if (hasCurrent && isCurrent) {
							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								state = activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setStatus(from_uri, state);
							changed = true;
						}
					}
				} else {
					// Without a service only the pin and DOWNLOADED checks run. Rows that need no
					// change are skipped with continue, so changed is set only by real updates.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) continue;
						final String from_uri = audioItem.uri;
						if (activity.audioCacheService.isInCache(from_uri)) {
							CacheItem item = activity.audioCacheService.getCacheItem(from_uri);
							if (item.pinned) {
								if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
									continue;
								}
								activity.audioCacheService.setPinned(from_uri, false);
							} else {
								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.cacheFileExists(item.fileName)) {
									activity.audioCacheService.setPinned(from_uri, true);
								} else {
									activity.audioCacheService.setStatus(from_uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changed);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The list is redrawn only when the pass changed something and was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds the share text. An item without a title gives just its URI. Otherwise artist, album
	 * and year that are present are added in parentheses, separated by commas, and a remote item's
	 * URI is appended. For example, title "T", artist "A", no album, year "Y" gives "T (A, Y)".
	 * The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title == null) || (title.length() <= 0)) {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					// We only need to sort out the punctuation if we have at least one of these
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else {
						if (hasAlbum) {
							details += album;
							if (hasYear) {
								details += ", " + year;
							}
						} else if (hasYear) {
							details += year;
						}
					}
					details += ")";
					title = details;
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title += audioItem.uri;
				}
				nowPlaying = title;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Seeds the manager with an empty playlist carrying this screen's folder, id and modes, then
	 * asks it to expand from the four resource arrays and save the result to the JSON file. The
	 * outcome comes back as PLAYLIST_EXPANDED or ERROR, and both hide the refresh progress that is
	 * shown here.
	 */
	private void expandPlaylist() {
		// The intent is built with the application context, so it does not hold on to this
		// activity.
		final Context context = getApplicationContext();
		Intent expandIntent = new Intent("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.action.EXPAND",
			null, context, Radio248436_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio248436/radio_playlist_1";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio248436_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio248436_track_files);
		expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio248436_track_titles);
		expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio248436_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio248436_track_types);
		expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
			"Radio248436_playlist.json");
		expandIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}
	
	private void refreshPlaylistView() {
		RecyclerView view = recyclerView;
		if (view == null) {
			return;
		}
		// The adapter is created once. After that the adapter's playlist is swapped, so the
		// RecyclerView keeps its adapter and its listeners.
		if (view.getAdapter() == null) {
			view.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio248436));
		} else {
			PlaylistAdapter plAdapter = (PlaylistAdapter) view.getAdapter();
			if (plAdapter != null) {
				plAdapter.setPlaylist(playlist); // tell the adapter the list changed
			}
		}
		restoreScrollPosition();
		// Auto-play runs only once a service is bound. autoPlayTrack takes priority and is used up
		// whether or not it played. A pending play starts track 0. Either one plays only when the
		// service is stopped, or paused on a different list. If neither is requested, the method
		// returns without clearing the pending flag.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1; // done with auto play
			} else if (autoPlayPending) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				return; // leave it as pending
			}
			autoPlayPending = false;
		}
	}
	
	private SharedPreferences getAppPreferences() {
		// The preferences file is shared under a fixed name. Mode 0 is private mode.
		return getSharedPreferences("com.mivorio.dev241078.app883936.AudioActivity", 0);
	}
	
	/**
	 * A stored name wins. valueOf throws IllegalArgumentException if the stored text is not a
	 * ShuffleMode constant. Without a stored value, the mode comes from the playlist, then from
	 * the service, then defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
		if (stored != null) mode = Playlist.ShuffleMode.valueOf(stored);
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
	 * The mode is set on both the displayed list and the service's list, because they can be
	 * different objects. It is saved with commit, which writes synchronously, so getPlaylistMode
	 * reads it back at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String description) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist synced = audioService != null ? audioService.getPlaylist() : null;
		if (synced != null) synced.shuffleMode = mode;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((description != null) && (description.length() > 0)) {
			showToast(description);
		}
	}
	
	/**
	 * Like setShuffleMode, but the service is updated through its own setter, and the mode is
	 * saved under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((description != null) && (description.length() > 0)) {
			showToast(description);
		}
	}
	
	/**
	 * Expands the refresh action view if the menu item exists. If not, it records the request so
	 * onCreateOptionsMenu can expand the item later.
	 */
	private void showRefreshAction() {
		boolean needProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needProgress = false;
		}
		progressWhenReady = needProgress;
	}
	
	/**
	 * Collapses the action view if it exists and always cancels any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	
	private void restoreScrollPosition() {
		// Scrolls to the row index saved by saveScrollPosition, or to row 0 if none was saved.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	private void saveScrollPosition() {
		if (layoutManager == null) {
			return;
		}
		// Saves the first completely visible row. If no row is fully visible (NO_POSITION), 0 is
		// stored. The playback state name and the current index are saved alongside it when a
		// playlist exists.
		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION) position = 0;
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", position);
		if (playlist != null) {
			editor.putString("playerState", 
				playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	/**
	 * Does nothing unless the service is playing this list. It refreshes the title (only when no
	 * title view is cached) and the elapsed time, and then the play/pause buttons.
	 */
	private void updatePlaybackState() {
		if ((audioService == null) || !isPlaybackActive()) {
			return;
		}
		int position;
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			position = audioService.getPosition();
			String timeText;
			// -1 from the service means no position, and the time then shows "0:00".
			if (position != -1) {
				timeText = TimeFormatter.format(position);
			} else {
				timeText = "0:00";
			}
			setTimeText(timeText);
			// setTimeText above has already looked up currentTimeView, so the ticker can be
			// scheduled on it. It runs after 1000 ms only while playing.
			if (audioService.isPlaying() && (currentTimeView != null)) {
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayControls(audioService.isPlaying());
	}
	
	/**
	 * The service counts as playing this screen's list when both exist and the service's playlist
	 * is the same list as the one displayed.
	 */
	private boolean isPlaybackActive() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	// Keeps the service's playlist and current track in line with a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list neither matches the displayed one nor is the same as the new one,
		// nothing is handed over. Otherwise the new list takes the service's playback state, and
		// the service gets the new list with player type 3.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service sits at index 4 playing item X. If the new list also
					// has X at 4, index 4 is kept. If X is at 6, the new list moves to 6. If X is
					// found neither as an item nor by URI, the new list keeps its own index.
					int newIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept while the new list's item there is being played.
					// Otherwise that item is looked up in the new list, first as an item, then by
					// URI. A result of -1 leaves the new list's index as it was.
					if ((newIndex == -1) ||
							!AudioItem.areSame(newPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Station info counts only when it is present and not the shared empty instance. For example,
	 * song title "S" turns the title into the item title, two line breaks, then "S". The status
	 * text lists online state, current and unique listeners, peak, maximum and bitrate on separate
	 * lines. Artist, album and year are cleared, so their dialog rows hide.
	 */
	void setTrackInfo(AudioItem audioItem, StationInfo info) {
		String status;
		if ((info != null) && (info != StationInfo.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ?
				audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
			status = getString(info.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
				getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
					Integer.valueOf(info.uniqueListeners)) + separator +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator +
				getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator +
				getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			status = "";
		}
		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	
	/**
	 * May be called from a lookup callback. The task and pending item are cleared at once, and the
	 * dialog change is posted to the main thread, where the progress dialog 3 is removed before
	 * dialog 2 opens with the scroll position reset to 0.
	 */
	void showTrackInfo(final AudioItem audioItem, final StationInfo stationInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(audioItem, stationInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * The playlist reaches the manager through its static setLoadedPlaylist before the SAVE
	 * intent, because the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.action.SAVE",
				null, this, Radio248436_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
			"Radio248436_playlist.json");
		Radio248436_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The manager loads the JSON file subject to maxAge. It answers with PLAYLIST_LOADED, or with
	 * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.action.LOAD",
			null, this, Radio248436_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.FILENAME",
			"Radio248436_playlist.json");
		loadIntent.putExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}
	
	private ServiceConnection	cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder gives access to the service through its serviceRef. The cache file is
			// then set and merged with this screen's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio248436_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Drops the task reference together with the binding.
			cacheTask = null;
		}
	};
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			// On connect, the controls are updated and the time starts blinking if this list is
			// paused. The service's list instance is adopted when it is the same list, so both
			// sides then share one object. A service without a list, or with an empty one, gets
			// the displayed list instead.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackState();
			if ((audioService != null) && isPlaybackActive()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				startBlinking();
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist svcList = audioService.getPlaylist();
				if ((svcList != null) && (svcList.size() != 0)) {
					if (playlist.isSameAs(svcList)) {
						playlist = svcList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
						if (adapter != null) adapter.setPlaylist(svcList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// At this point, we can start playing
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() ||
							audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Each tick flips the time text between visible and invisible. titleBlink chooses the state
	 * for the next tick.
	 */
	private BlinkTimer	blinkTimer = new BlinkTimer(new Runnable() {		
			@Override
			public final void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(titleBlink ? View.VISIBLE : View.INVISIBLE);
					titleBlink = !titleBlink;
				}
			}
	});
	
	/**
	 * Stops the timer and leaves the time text visible, but only when the view has already been
	 * looked up.
	 */
	private void stopBlinking() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void startBlinking() {
		if (blinkTimer != null) blinkTimer.start();
	}
	
	/**
	 * Looks up the seek bar if needed, sets it to 0 and resets the time to "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}
	
	/**
	 * Shows the service's position on the seek bar (when present) and the time text, then
	 * schedules itself again after 1000 ms while the service is still playing. The loop stops by
	 * itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {			
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						seekBar.setProgress(position);
						timeText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						timeText = "0:00";
					}
					setTimeText(timeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					String timeText;
					if (position != -1) {
						timeText = TimeFormatter.format(position);
					} else {
						timeText = "0:00";
					}
					setTimeText(timeText);
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the audio service's local broadcasts. Each one is ignored unless the service is
	 * playing the list shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaybackActive()) { 
				return; // We aren't playing the currently displayed playlist
			}
			if ("com.mivorio.dev241078.app883936.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.STATE");
				intent.getIntExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the STATE extra does not name a
				// PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
				// Preparing already shows the pause button and clears the time, so the controls
				// respond before playback begins.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayControls(false);
					stopBlinking();
					// After a stop, the title is cleared unless it already shows the "no track"
					// text.
					if ((statusText != null) &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackState();
					updatePlayControls(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayControls(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list so the row highlight follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The SEEK_POSITION extra defaults to 0. It updates the seek bar when present
					// and always the time text.
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev241078.app883936.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev241078.app883936.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" string. While the service is stopped and a
				// real title is on screen, the new text is blanked instead.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev241078.app883936.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev241078.app883936.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			} 
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Applies results from the playlist manager. Loaded or expanded lists replace the displayed
	 * playlist and are synced into the service. A missing saved file starts an expansion, and
	 * expansion errors end the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// list or holds the list being replaced, in which case the service is given the
				// new list afterwards.
				boolean playing = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio248436_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					// Every newly loaded list starts with repeat OFF and the stored shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// The loaded list is written back to its file right after it is shown.
					savePlaylistFile(); // it's new, so save it off
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackState();
					if ((audioService != null) && isPlaybackActive()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loaded = Radio248436_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					// No save is sent here, because the expand intent already asked the manager to
					// save after expanding.
					refreshPlaylistView(); // now it's ready
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev241078.app883936.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException for an unknown STATUS text. Only
					// ERROR_EXPANDING changes anything, and it ends the refresh progress.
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

	/**
	 * The text is kept in statusText, which is saved in the bundle, even when no title view exists
	 * to show it.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) 
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(trackTitle);
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null) 
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeText);
	}
	/**
	 * -1 means the colour comes from the toolbar theme's primary colour. If no theme is found, the
	 * previous colour is kept. The secondary colour is then derived, and the main colour tints the
	 * play, pause and stop icons and both text views.
	 */
	private void applyThemeColor(int themeColor)
	{
		if (themeColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				this.themeColor = themeColor;
			}
		} else this.themeColor = themeColor; 
		toolbarTextColor = this.themeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), 
					this.themeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView) findViewById(R.id.track_title);
		if (view != null) view.setTextColor(this.themeColor);
		view = (TextView) findViewById(R.id.time_current);
		if (view != null) view.setTextColor(this.themeColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Runs these checks in order: external storage mounted, playlist present, valid index with an
	 * item, not a live stream, and telephony for the ringtone type only. An alarm sound therefore
	 * passes on a device without a phone. The item, the folder and the type then go to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		Playlist playlist = this.playlist;
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem;
		if (!playlist.isValidIndex(position) || ((audioItem = playlist.getItem(position)) == null)) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_ITEM", audioItem);
		ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.mivorio.dev241078.app883936.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(ringtoneIntent);
	}
	// The type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code.
	private void setRingtoneWithPermission(int rtType, int position) {
		pendingPermissionType = rtType;
		pendingPermissionPosition = position;
		// Without storage permission, an explanation dialog appears first if the user has denied
		// the permission before. Otherwise the request is made directly. Either way the result
		// returns to onRequestPermissionsResult, which finishes the job with the pending position.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// show the explanation dialog if the user denied the request before
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio248436.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionPosition = -1;
								break;
						}
					}
				};
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionPosition = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					rtType);
			return;
		}
		// When permission is already granted, the kind is mapped to its RingtoneManager type and
		// the pending fields are cleared afterwards.
		switch (rtType) {
			case 1:
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionPosition = -1;
	}
	
	private void updatePlayControls(boolean isPlaying) {
		// The pause button shows only while the service is playing this screen's list. In every
		// other case the play button shows instead.
		boolean active = isPlaying && isPlaybackActive();
		if (playButton == null) 
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (active) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) 
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (active) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}
	// --------------------------------------------------------------------------------------------------	
	
	@Override
	public void onStart() {
		super.onStart();
		// The player type is read again from the stored preferences each time the activity becomes
		// visible.
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first connection has not arrived. onStop
		// clears both flags after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev241078.app883936.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev241078.app883936.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers are registered with LocalBroadcastManager, so they get only broadcasts
		// sent inside this app's process. Each one is created once and dropped in onStop.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev241078.app883936.Radio248436.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the controls in line with the service if it was already bound.
		updatePlaybackState();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's stored status is checked again: EXPANDED starts a new
		// expansion, and SAVED reloads the file with a 24-hour maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio248436_PlaylistManager.readStatus(this);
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
	public void onPause() {
		super.onPause();
		// Saves the scroll position on every pause, so restoreScrollPosition finds it after a
		// return or recreation.
		saveScrollPosition();
		retainingConfig = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The list is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Radio248436_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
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
		// Cached views are dropped so the next lookups find the views of a recreated layout. The
		// refresh progress is collapsed.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	@Override
	public void onDestroy() {
		// Stops any running info lookup so its callback cannot post dialogs for a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Writes the same keys that onCreate reads. The scroll offset is read from the live dialog
		// only while it is showing. Otherwise the key is not written and onCreate falls back to 0.
		if (pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	
	// Called when creating the dialog; onPrepareDialog() then puts the current data in.
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: // track info
			// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
			}).create();
			break;
		case 3: // getting track info
			ProgressDialog infoDialog = new ProgressDialog(this);
			dialog = infoDialog;
			infoDialog.setMessage(getString(R.string.getting_track_info));
			infoDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup. removeDialog makes the next
			// showDialog(3) build a new dialog instead of reusing this one.
			infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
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
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		switch (id) {
		case 2: // info
			// Nothing is filled until the dialog is meant to be showing and its view exists.
			if ((!showingTrackInfo) || (trackInfoView == null)) { // not quite ready, yet
				return;
			}
			// Each of the sections below (artist, album, year, station status, description) is
			// shown with its heading and divider only when its text is non-empty, and hidden
			// otherwise. The title falls back to a "no title" string.
			if ((((textView = (TextView) trackInfoView
				.findViewById(R.id.title_text)) != null))) {
				textView.setText((trackInfoTitle != null &&
					trackInfoTitle.length() > 0) ? trackInfoTitle :
					getString(R.string.track_has_no_title));
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView scTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (scTextView != null) {
					scTextView.setText(trackInfoShoutcast);
					scTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (scTextView != null) {
					scTextView.setVisibility(View.GONE);
				}
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (descTextView != null) {
					descTextView.setText(trackInfoDescription);
					descTextView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the text has been laid out. It is
						// restored only when the description section is shown.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (descTextView != null) {
					descTextView.setVisibility(View.GONE);
				}
			}
			break;
		case 3: // getting track info
			final AudioItem audioItem = pendingItem;
			// Without an item there is nothing to look up. Removing the dialog is posted, so it
			// happens after preparation has finished.
			if (audioItem == null) { // nothing to look up
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			// A live stream gets a station lookup on its URI, unless the URI equals lastBadHtml.
			// In that case the dialog opens straight away with empty station info.
			if (audioItem.type.isLiveStream()) {
				if (isDifferentFromLastBad(audioItem.uri)) {
					pendingItem = audioItem;
					StreamInfoTask streamTask = new StreamInfoTask(new Radio248436$15(this, audioItem));
					infoTask = streamTask;
					streamTask.execute(new String[] { audioItem.uri });
				} else {
					showTrackInfo(audioItem, StationInfo.empty());
				}
				break;
			}
			pendingItem = audioItem;
			final TrackInfoCallback trackInfoCallback = new Radio248436$16(this, audioItem);
			// An asset is opened under the playlist folder, so URI "a.mp3" in folder F becomes
			// "F/a.mp3". If opening fails, the dialog still opens with the item's own title and
			// description. Any other item goes to RemoteInfoTask with its URI.
			if (audioItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
				infoTask = assetTask;
				try {
					String path = audioItem.uri;
					String folder = playlist != null ? playlist.folder : "Radio248436/radio_playlist_1";
					if ((folder != null) && !"".equals(folder)) {
						path = folder + "/" + path;
					}
					assetTask.execute(new AssetFileDescriptor[] {
						getAssets().openFd(path) });
				} catch (IOException e) {
					e.printStackTrace();
					infoTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								setTrackInfo(audioItem, null);
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			} else {
				RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
				infoTask = remoteTask;
				remoteTask.execute(new String[] { audioItem.uri });
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Returns false for a null URI or one equal to lastBadHtml.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}	
	
}
