/*
 * Shows one screen's audio playlist in a RecyclerView and drives playback through a bound
 * AudioService, with a second binding to AudioCacheService for download and cache actions on
 * single tracks. The playlist is built in place from resource arrays, or, when those resources
 * need expanding, loaded, expanded and saved by the Audio331237_PlaylistManager service, which
 * replies with local broadcasts. onStart binds both services and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters, so callbacks only arrive between those two
 * calls. The activity's playlist field and the service's playlist are reconciled whenever either
 * side changes, and most controls act on the service only when it holds the same list.
 * Long-pressing a row opens a context menu for track info dialogs, share, cache and playback
 * actions, and ringtone, notification or alarm sounds, the last three gated by runtime permission
 * checks.
 */
package com.mivorio.dev704580.app802972;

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
import android.view.SubMenu;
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

import com.mivorio.dev704580.app802972.AudioService.PlaybackState;
import com.mivorio.dev704580.app802972.Playlist.PlaylistMode;
import com.mivorio.dev704580.app802972.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the view click listener for the transport buttons plus the adapter's item-click and
 * context-menu callbacks, so taps and long-presses on PlaylistAdapter rows come back to this
 * activity.
 */
public class Audio331237 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable delegates to it.
	 */
	private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
	/**
	 * Resource id used for the app name in share text when nothing else is available; -1 means not
	 * resolved yet, and onCreate fills it from AppInfo on first use.
	 */
	int fallbackNameRes = -1;
	/**
	 * These three request codes must keep the same values as MENU_GROUP_SET_RINGTONE,
	 * MENU_GROUP_SET_NOTIFICATION and MENU_GROUP_SET_ALARM, because setRingtoneWithPermission
	 * passes the menu group id as the permission request code and onRequestPermissionsResult
	 * matches it against these constants.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it lies
	 * outside the 1 to 3 range used for the storage permission requests.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The menu group and playlist index of a ringtone-type request waiting on a permission prompt;
	 * -1 in both means nothing is pending. Each path that completes, declines or cancels a prompt
	 * resets both.
	 */
	private int pendingAction = -1;
	private int pendingTrack = -1;
	/**
	 * Context-menu group ids. onContextItemSelected dispatches on the group, while the item id of
	 * every entry carries the playlist index of the long-pressed row.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int MENU_GROUP_CACHE_FILE = 12;
	private static final int MENU_GROUP_CACHE_STOP = 13;
	private static final int MENU_GROUP_GO_AND_PLAY = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_CACHE_RESET_POSITION = 18;
	private static final int MENU_GROUP_CACHE_DELETE_FILE = 19;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;
	
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Toast toast = null;

	/**
	 * Name of the shared preferences file that keeps the shuffle and repeat modes (see
	 * getScreenPreferences). The list position keys below go into the activity's own
	 * getPreferences file instead.
	 */
	private static final String PREFS_KEY = "com.mivorio.dev704580.app802972.AudioActivity";
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK_INDEX = "currentTrack";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track-info
	 * dialog text, a lookup in progress, the refresh spinner and the status line survive
	 * recreation.
	 */
	private static final String SI_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SI_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SI_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SI_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SI_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SI_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SI_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SI_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SI_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SI_LAST_BAD_7_HTML = "LastBad7Html";
	private static final String SI_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String SI_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SI_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SI_STATUS_TEXT = "StatusText";
	
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, reset to 0 for each new lookup and reapplied after
	 * the description is set.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose details are being fetched; non-null from the context-menu choice until the
	 * lookup finishes or is cancelled, and kept in the bundle so a recreated activity knows a
	 * lookup was under way.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * Marked volatile so a value written by a task callback on another thread is seen by the UI
	 * thread; compared against a stream URI to decide whether to fetch stream info again.
	 */
	volatile String lastBadHtml;
	/**
	 * The running info task, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	boolean showingTrackInfo;
	
	/**
	 * The list the adapter shows. It can be replaced by the service's own instance in
	 * onServiceConnected, or by a loaded or expanded list in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources must be expanded by the playlist manager instead of being
	 * built here; then loading, expanding and saving are asynchronous and the refresh menu item is
	 * kept.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 once both the playlist and the
	 * service are available, then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when a configuration-change instance is retained, cleared again in onPause.
	 */
	private boolean retainedInstance;
	private CacheConnectionHelper cacheLoader;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem refreshItem;
	/**
	 * Set when startRefresh runs before the options menu exists; onCreateOptionsMenu then starts
	 * the spinner and clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;
	/**
	 * Initial tint values, replaced by applyColors from onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * bindRequested keeps onStart from binding again while a bind is still in flight, and
	 * serviceBound becomes true in onServiceConnected; onStop clears both after unbinding so the
	 * next onStart binds afresh.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Set in cacheConnection's callbacks and cleared after unbinding in onStop.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Background cache reconciliation; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Each receiver is non-null exactly while it is registered with the local broadcast manager:
	 * created and registered in onStart, unregistered and nulled in onStop.
	 */
	private AudioServiceReceiver stateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Last text passed to setTrackTitle; saved across recreation and compared with the no-track
	 * string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * With these flags false, onCreateContextMenu leaves out the matching entries and
	 * onContextItemSelected ignores those groups.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled on every blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread; the info task callbacks use it to update dialogs.
	 */
	final private Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Index from the launching intent's AutoPlayTrack extra, read only on first creation; -1 means
	 * none. The first of refreshList or onServiceConnected that can act on it resets it to -1.
	 */
	private int autoPlayTrack = -1;
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio331237_activity_title);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio331237_activity_title);
		
		// Use a ViewStub to make the media controls optional
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The optional ViewStub holds the transport controls; the lookups below tolerate it
			// being absent.
			stub.setInflatedId(-1); // don't give an id so it won't interfere if found by id
			if (stub.inflate() == null) {
				// Remove the music controls if not needed
				stub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields and looked up again in
		// updatePlayPauseButtons when still null, since the controls may not be in this layout.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		
		// Unlike the controls, the recycler is used without a null check here and in the adapter
		// code below, so the layout must contain it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackNameRes == -1) {
			fallbackNameRes = AppInfo.getAppNameResId(this);
		}
		
		// True when a track-info lookup was in progress when the state was saved; it forces the
		// playlist load below to use a max age of 0.
		boolean showRestoredTrackInfo = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean(SI_SHOWING_TRACK_INFO);
			lastBadHtml = icicle.getString(SI_LAST_BAD_7_HTML);
			pendingTrackInfo = icicle.getParcelable(SI_GETTING_TRACK_INFO);
			if (pendingTrackInfo != null) {
				showRestoredTrackInfo = true;
			}
			trackInfoTitle = icicle.getString(SI_TRACK_INFO_TITLE);
			trackInfoAlbum = icicle.getString(SI_TRACK_INFO_ALBUM);
			trackInfoArtist = icicle.getString(SI_TRACK_INFO_ARTIST);
			trackInfoYear = icicle.getString(SI_TRACK_INFO_YEAR);
			trackInfoShoutcast = icicle.getString(SI_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = icicle.getString(SI_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = icicle.getInt(SI_TRACK_INFO_SCROLL_Y, 0);
			statusText = icicle.getString(SI_STATUS_TEXT);
			// Restores the status line text from before recreation before any service callback can
			// update it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = icicle.getBoolean(SI_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = icicle.getBoolean(SI_NEED_REFRESH_ACTION);
			playlistExpandable = icicle.getBoolean(SI_PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		// Only on first creation, so rotating the screen does not trigger the auto-play again.
		if (intent != null && icicle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// When the manager is already loading or expanding, for example after recreation, no new
		// request is started; the activity only reflects that state and waits for the broadcast.
		if (!Audio331237_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio331237_track_types, R.array.Audio331237_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long expirationPeriod;
				// Max age passed to the manager: 0 while a track-info dialog is shown or being
				// fetched, otherwise one day, 1000 * 60 * 60 * 24 = 86,400,000 ms.
				if (showingTrackInfo || showRestoredTrackInfo) {
					expirationPeriod = 0L;
				} else {
					expirationPeriod = 1000L * 60L * 60L * 24L;
				}
				loadPlaylist(expirationPeriod);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, with the stored shuffle and repeat modes applied.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id as expandPlaylist uses, so both routes build a list with one
				// identity.
				builder.id = "Audio331237/" + "playlist_" + 10;
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, 
						R.array.Audio331237_track_files, 
						R.array.Audio331237_track_titles, 
						R.array.Audio331237_track_descriptions, 
						R.array.Audio331237_track_types);
				resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
				resourceBuilder.playlistMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On first creation the expandable flag is recomputed; on recreation the restored
			// flags are kept.
			if (icicle == null) {
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio331237_track_types, R.array.Audio331237_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio331237_PlaylistManager.isExpanding(this)) {
				// If the playlist is still expanding, start the progress 
				startRefresh();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyColors to take the active color from the toolbar theme.
		applyColors(-1);
	}
	
	/**
	 * With -1 the active color comes from the toolbar theme's text color, and stays unchanged when
	 * no toolbar theme is set; any other value is used as is. The inactive color is the dimmed
	 * active color when a toolbar theme exists, otherwise equal to it. Play, pause, previous,
	 * next, title and time views get the active tint; the shuffle and repeat indicators get the
	 * inactive one until updateShuffleIcon or updateRepeatIcon retint them for their mode.
	 */
	private void applyColors(int controlsColor) {
		if (controlsColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = controlsColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView)findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(activeColor);
		}
		view = (TextView)findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(activeColor);
		}
		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (TextView)findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(activeColor);
		}
	}
	
	/**
	 * A primaryDarkColor of -1 leaves the control bar background as it is; controlsColor is passed
	 * through, so -1 there falls back to the theme color in applyColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int controlsColor) {
		if (primaryDarkColor != -1) {
			toolbarColor = primaryDarkColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyColors(controlsColor);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Overridden without calling super, so the base class's leave-hint handling does not run for
	 * this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Binds the audio and cache services, registers the three local receivers and redraws the
	 * controls. Callbacks from these bindings and broadcasts start arriving only after this point.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a changed player-type preference takes effect when the screen
		// returns.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// bindRequested stops a second bind while the first is still connecting; both flags are
		// reset in onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this, 
					AudioService.class);
			intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only when its field is null, which keeps a
		// second onStart without an onStop from registering it twice.
		if (stateReceiver == null) {
			final IntentFilter f = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
			f.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
			f.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
			f.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
			f.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) {
				broadcastManager.registerReceiver(stateReceiver, f);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter f = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
			f.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, f);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter f = new IntentFilter("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.PLAYLIST_LOADED");
			f.addAction("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			f.addAction("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.PLAYLIST_SAVED");
			f.addAction("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			f.addAction("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, f);
			}
		}
		// Runs before the new binding completes. audioService may still hold the reference from a
		// previous start, since onStop does not clear it, or be null on first start, in which case
		// the controls show the idle state.
		refreshPlaybackUi();
	}
	
	/**
	 * Coming back from stopped with an expandable list: if the manager's status is EXPANDED the
	 * list is expanded again, and if it is SAVED the saved file is reloaded with a one-day max
	 * age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio331237_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 60L * 60L * 24L);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, and when a playlist
	 * exists also its player state name and current index, in the activity-private preferences;
	 * restoreScrollPosition reads the row back. commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1) {
				// no item completely visible, so start at the top
				i = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, i);
					if (playlist != null) {
						editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Saves the list position on every pause so a restart or a refreshed list can scroll back to
	 * it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveListState();
		retainedInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	
	/**
	 * Saves an expandable playlist, stops background work, unbinds both services and unregisters
	 * the receivers, so no service or broadcast callback reaches this activity while it is
	 * stopped.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Skipped while the manager is already saving or expanding this playlist.
		if (playlistExpandable && !Audio331237_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (stateReceiver != null) {
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again;
		// a null seekBar also ends the progressUpdater loop, and a null titleView lets
		// refreshPlaybackUi replace the title with the now-playing text.
		titleView = null;
		seekBar = null;
		stopRefresh();
	}
	
	/**
	 * Cancels a running info task and drops the lookup item and the service reference before the
	 * base teardown.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The dialog's scroll position is read from the live view only while the track-info dialog is
	 * showing; otherwise no scroll key is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle icicle) {
		super.onSaveInstanceState(icicle);
		// Written only when a lookup is in progress; without the key, onCreate reads null and
		// treats the lookup as finished.
		if (pendingTrackInfo != null) {
			icicle.putParcelable(SI_GETTING_TRACK_INFO, pendingTrackInfo);
		}
		icicle.putString(SI_LAST_BAD_7_HTML, lastBadHtml);
		icicle.putBoolean(SI_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				icicle.putInt(SI_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		icicle.putString(SI_TRACK_INFO_TITLE, trackInfoTitle);
		icicle.putString(SI_TRACK_INFO_ALBUM, trackInfoAlbum);
		icicle.putString(SI_TRACK_INFO_ARTIST, trackInfoArtist);
		icicle.putString(SI_TRACK_INFO_YEAR, trackInfoYear);
		icicle.putString(SI_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		icicle.putString(SI_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		icicle.putBoolean(SI_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		icicle.putBoolean(SI_NEED_REFRESH_ACTION, needRefreshAction);
		icicle.putBoolean(SI_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		icicle.putString(SI_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}

	/**
	 * Hands the manager a playlist built without adding tracks, carrying the id, kind, stored
	 * shuffle and repeat modes and owner class, then asks the manager service to fill it from the
	 * four resource arrays and save it to the JSON file afterwards. The spinner starts now and
	 * stops when a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio331237_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio331237/" + "playlist_" + 10;
		builder.kind = Playlist.PlaylistKind.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// Must be set before startService, since the manager works on the list stored here.
		Audio331237_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio331237_track_files);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio331237_track_titles);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio331237_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio331237_track_types);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331237_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefresh();
	}
	
	/**
	 * Creates the adapter on first use or hands it the current playlist, scrolls back to the saved
	 * row, and then runs a pending auto-play if the service is connected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			// if we're not attached, then just return
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
					R.layout.audio_list_row_audio331237));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Precedence makes this isStopped() || (isPaused() && !isSamePlaylist): auto-play
				// fires when the service is stopped, or paused on a different list, but never
				// interrupts a playing track or a paused one from this list. Either way the
				// request is consumed below.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
			
		}
	}
	
	/**
	 * Negative indexes, which the adapter may report for a row without a position, are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
	}
	
	/**
	 * Sets the local current index first. Only when the adapter has an item at that index and the
	 * service is connected does it hand the whole list to the service, turn off the service's
	 * auto-play and send a play intent carrying the index. Without a binding it binds so state
	 * broadcasts reach this screen; otherwise it redraws the controls at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
				// tell the audio service to start playing the new selected track
				startService(intent);
				// Forces the next refreshPlaybackUi to take the title from the service's
				// now-playing text.
				titleView = null;
				if (!serviceBound) {
					// bind to service so we can receive broadcasts for track start state etc.
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}
	
	private SharedPreferences getScreenPreferences() {
		return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and to the local playlist, updates the indicator and stores
	 * the mode name for loadRepeatMode. Menu calls pass a null message, which skips the toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences pref = getScreenPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * The local variable named playlist shadows the field from here on; this.playlist is the
	 * activity's list. The service's list is reshuffled only when its order differs from the
	 * activity's list, which was just shuffled above, so a service list in the same order keeps
	 * that order.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				boolean sameTracks = false;
				if (this.playlist != null) {
					sameTracks = playlist.hasSameOrder(this.playlist);
				}
				if (!sameTracks) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences pref = getScreenPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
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
	 * The stored preference wins. Because loadRepeatMode returns OFF when nothing is stored, the
	 * playlist, service and OFF fallbacks are used only when getScreenPreferences returns null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same precedence as getRepeatMode: the stored mode, which defaults to SEQUENTIAL, and the
	 * playlist or service only when no preferences object is available.
	 */
	private PlaylistMode getShuffleMode() {
		PlaylistMode mode = loadShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * RepeatMode constant.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences pref = getScreenPreferences();
		return pref != null? 
				RepeatMode.valueOf(pref.getString("REPEAT_MODE", RepeatMode.OFF.name())): 
				null;
	}
	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * PlaylistMode constant.
	 */
	private PlaylistMode loadShuffleMode() {
		SharedPreferences pref = getScreenPreferences();
		return pref != null? 
				PlaylistMode.valueOf(pref.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name())): 
				null;
	}
	
	/**
	 * Scrolls to the row stored by saveListState, or to row 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int i = pref.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
	}

	/**
	 * The share item is shown as an always-visible action with its icon, or removed when share is
	 * disabled. The refresh item is kept only for expandable playlists, and a spinner start that
	 * came in before the menu existed is carried out now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the radio item that matches the current modes each time the menu opens; for example,
	 * repeat mode ONE_TRACK checks repeat_mode_single, and any mode without its own case checks
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffle = item.getSubMenu();
			if (shuffle != null) {
				PlaylistMode shuffleMode = getShuffleMode();
				MenuItem shuffleItem = shuffle.findItem(shuffleMode == PlaylistMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeat = item.getSubMenu();
			if (repeat != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK: id = R.id.repeat_mode_single; break;
				case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				default: break;
				}
				MenuItem repeatItem = repeat.findItem(id);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle cases leave handled false, so those items are also passed to the base class. The
	 * repeat cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The row position is saved before the list is rebuilt, so refreshList can scroll back
			// to it.
			saveListState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); 
			}
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// With a track in the service, the text is the listening_to string around the now-playing
		// title (skipped when it equals the no-track text), followed by a space and the URI for a
		// remote item. Otherwise the current playlist item is described by buildListeningText. The
		// app name is the last resort.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (shareText.length() > 0) {
						shareText += ' ';
					}
					shareText += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildListeningText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameRes));
			}
			Intent intent2 = new Intent(Intent.ACTION_SEND);
			intent2.setType("text/plain");
			intent2.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent2);
			handled = true;
			break;
		default:
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True when the service's playlist is the same list as this screen's, whatever the playback
	 * state; a stopped or paused service still counts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Every entry uses the row's playlist index as its item id, which onContextItemSelected reads
	 * back. An invalid index gives no entries at all, and a null item gives a generic header with
	 * no track-info entry.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// If the device doesn't support telephony (e.g. tablet) then don't offer to set ringtones
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
			addTrackActions(menu, index, item);
		}
	}
	
	/**
	 * Android 6.0 (API 23) and later need the user's WRITE_SETTINGS grant; older releases allow it
	 * whenever the manifest asks for it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * For ringtone, notification and alarm sounds the flow is: the system write-settings grant
	 * first (requestWriteSettings, finished in onActivityResult), then the storage permission
	 * (setRingtoneWithPermission, finished in onRequestPermissionsResult), then setRingtone. These
	 * groups report handled even when their feature flag is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the playlist index set in onCreateContextMenu; -1 goes to the base
		// class.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_SET_RINGTONE, index);
					} else {
						requestWriteSettings(MENU_GROUP_SET_RINGTONE, index);
					}
				}
				handled = true;
				break;
			case MENU_GROUP_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_SET_NOTIFICATION, index);
					} else {
						requestWriteSettings(MENU_GROUP_SET_NOTIFICATION, index);
					}
				}
				handled = true;
				break;
			case MENU_GROUP_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(MENU_GROUP_SET_ALARM, index);
					} else {
						requestWriteSettings(MENU_GROUP_SET_ALARM, index);
					}
				}
				handled = true;
				break;
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					Intent intent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareText = buildListeningText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						intent = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			// Cancels the download of the row's URI when the cache service is connected; without
			// it nothing happens.
			case MENU_GROUP_CACHE_STOP:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && cacheService != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				handled = true;
				break;
			// Deletes through the bound cache service, or falls back to a DELETE intent to the
			// cache service when it is not connected.
			case MENU_GROUP_CACHE_DELETE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE", null, 
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// For the service's current track in this list, the service seeks to 0 and the stored
			// progress is cleared; for any other track only the stored progress is cleared, which
			// needs the cache service. The rows redraw only when something was reset.
			case MENU_GROUP_CACHE_RESET_POSITION:
				if (audioService != null && playlist != null) {
					boolean resetProgress = false;
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackUri(index), 0);
						}
						resetProgress = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(index), 0);
						resetProgress = true;
					}
					if (resetProgress) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;
			// Stop and pause act only when the row is the current track of the list the service is
			// playing; other rows are ignored.
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isSamePlaylist && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				handled = true;
				break;
			case MENU_GROUP_GO_AND_PLAY:
				playTrack(index);
				handled = true;
				break;
			case MENU_GROUP_PLAY:
				playTrack(index);
				handled = true;
				break;
			// Builds a PLAY intent for AudioService carrying the index, playlist id, manager
			// action prefix, title, and a PendingIntent for the manager's load intent of the
			// playlist JSON file, then wraps it in a PendingIntent that the cache download is
			// given for auto-play. Two separate RequestCodes.next() values keep the two
			// PendingIntents from matching each other.
			case MENU_GROUP_CACHE_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null, this, 
								AudioService.class);
						intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio331237_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", title);
						}

						Intent i = Audio331237_PlaylistManager.createLoadIntent(this, 
								"Audio331237_playlist.json");
						intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", 
								PendingIntent.getService(this, RequestCodes.next(), i, 0));
						PendingIntent received = PendingIntent.getService(this, requestCode, 
								intent, 0);
						// A null PendingIntent shows an error toast instead of starting the
						// download.
						if (received != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, 
										received);
							} else {
								Intent intent2 = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
								intent2.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
								intent2.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", received);
								startService(intent2);
							}
						} else {
							Toast.makeText(this, 
									R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
						}
					}
				}
				handled = true;
				break;
			case MENU_GROUP_CACHE_FILE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			// Only records the item and opens the progress dialog; the lookup itself starts in
			// onPrepareDialog for DIALOG_GETTING_INFO.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_INFO);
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
	 * The request code is the menu group id that setRingtoneWithPermission passed. On a grant the
	 * sound is set for pendingTrack; on a denial nothing happens. The pending state is cleared in
	 * every case after the switch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingAction = -1;
		pendingTrack = -1;
	}

	/**
	 * Records the request, then asks the user to open the system write-settings screen for this
	 * package. Declining or dismissing the prompt clears the pending state; the result of the
	 * settings screen arrives in onActivityResult with code 50.
	 */
	private void requestWriteSettings(int action, int index) {
		pendingAction = action;
		pendingTrack = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Prompt user to allow changing settings
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI must name this app's own package for the settings
							// screen to show its toggle.
							intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
							startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingAction = -1;
							pendingTrack = -1;
							break;
						}
					}
				}, 
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingAction = -1;
						pendingTrack = -1;
					}

				});
	}
	
	/**
	 * Records the request first, since the permission result arrives later in
	 * onRequestPermissionsResult. Without storage permission it either explains the need first and
	 * then asks, or asks directly, and returns. With the permission granted it sets the sound now
	 * and clears the pending state.
	 */
	private void setRingtoneWithPermission(int action, int index) {
		pendingAction = action;
		pendingTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingAction holds the menu group id, which equals the
									// matching PERMISSIONS_REQUEST_ constant.
									ActivityCompat.requestPermissions(Audio331237.this, 
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
											pendingAction);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingAction = -1;
									pendingTrack = -1;
									break;
								}
							}
						}, 
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingAction = -1;
								pendingTrack = -1;
							}
							
						});
			} else {
				// This will ask the OS to display a dialog asking the user to allow our app the permission
				ActivityCompat.requestPermissions(this, 
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						action);
			}
			return;
		}

		switch (action) {
		case MENU_GROUP_SET_RINGTONE:
			setRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case MENU_GROUP_SET_NOTIFICATION:
			setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case MENU_GROUP_SET_ALARM:
			setRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingAction = -1;
		pendingTrack = -1;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener buttonListener, 
			DialogInterface.OnCancelListener dismissListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, buttonListener)
		.setOnCancelListener(dismissListener)
		.create()
		.show();
	}
	
	/**
	 * Called from the stream-info task callback. The task and lookup item are cleared at once, and
	 * all dialog and text work is posted to the UI-thread handler. A song title from the stream is
	 * appended after two line separators, for example title Radio with song title S gives Radio, a
	 * blank line, then S; the online or offline status comes from status != 0. Artist, album and
	 * year are left empty for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFO);
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						String metaData = streamInfo.getSongTitle();
						if (metaData.length() > 0) {
							trackInfoTitle = item.title + newline + newline + metaData;
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(streamInfo.status != 0? 
								R.string.metadata_status_online: R.string.metadata_status_offline) +
							newline + getString(R.string.metadata_current_listeners, 
									streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
							getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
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
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}
	
	/**
	 * A null URL returns false, so a stream without a URI is treated like one that failed before
	 * and gets no fetch.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Managed dialogs are created once per id and reused until removeDialog; each showDialog call
	 * is followed by onPrepareDialog, which fills them. The progress dialog's cancel stops the
	 * lookup and removes the dialog so the next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK or cancel stops onSaveInstanceState from
						// recording the dialog as open.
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
		case DIALOG_GETTING_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackInfo = null;
						removeDialog(DIALOG_GETTING_INFO);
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
	 * For the track-info dialog, each of the artist, album, year, stream and description sections,
	 * heading, divider and text, is shown only when its text is non-empty. For the progress dialog
	 * this is where the lookup starts, once per showDialog call.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll is applied after the new text has been laid out;
						// scrolling at once would use the old content height.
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
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			// A null item means there is nothing to look up; a toast is posted and the progress
			// dialog stays until cancelled.
			AudioItem item = pendingTrackInfo;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is queried by StreamInfoTask unless its URI matches the last
					// failure, in which case the dialog is shown at once with empty stream info.
					if (isDifferentFromLastBad(item.uri)) {
						pendingTrackInfo = item;
						// onError stores the html it receives in lastBadHtml; onStreamInfo hands
						// the result to showTrackInfo.
						StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
							
							@Override
							public void onError(String html, int code) {
								lastBadHtml = html;
							}
							
							@Override
							public void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfo = item;
					final AudioItem itemAlias = item;
					// Same pattern as showTrackInfo: lookup state is cleared in the callback and
					// the dialog work is posted to the UI thread. A non-empty genre is appended to
					// the title after two line separators, for example title Intro with genre G
					// gives Intro, a blank line, then G. Without info, artist, album and year are
					// empty.
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo localInfo) {
							infoTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										String newline = System.getProperty("line.separator");
										String metaData = "";
										if (localInfo != null) {
											metaData = localInfo.genre;
										}
										if (metaData != null && metaData.length() > 0) {
											trackInfoTitle = itemAlias.title + newline + newline + metaData;
										} else {
											trackInfoTitle = itemAlias.title;
										}
										trackInfoShoutcast = "";
										if (localInfo != null) {
											trackInfoArtist = localInfo.artist;
											trackInfoAlbum = localInfo.album;
											trackInfoYear = localInfo.year;
											String desc = itemAlias.description;
											if (desc == null || desc.isEmpty()) {
												desc = itemAlias.description;
											}
											trackInfoDescription = desc;
										} else {
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoDescription = itemAlias.description;
										}
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Bundled assets are read through an AssetFileDescriptor; other items go to
					// LocalInfoTask by URI.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String path = item.uri;
							// A non-empty playlist folder is prefixed, so folder audio and URI
							// intro.mp3 open audio/intro.mp3.
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
								path = playlist.folder + "/" + path;
							}
							task.execute(new AssetFileDescriptor[]
									{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_INFO);
										Toast.makeText(Audio331237.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						LocalInfoTask task = new LocalInfoTask(callback);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio331237.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
		
	}
	
	/**
	 * After returning from the write-settings screen, a granted setting resumes the pending
	 * request, which may still prompt for storage permission; a refusal clears the pending state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingTrack != -1) {
					setRingtoneWithPermission(pendingAction, pendingTrack);
				}
			} else {
				pendingAction = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
	 * without it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and a ringtone is not being set on a device without
	 * telephony; each failure shows a toast and returns. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the ringtone type.
	 */
	private void setRingtone(int index, int type) {
		if (!Audio331237.isStorageMounted()) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
					Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item != null) {
			if (item.type.isLiveStream()) {
				Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
						Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Intent service = new Intent(this, SetRingtoneService.class);
		service.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", item);
		service.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		service.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", type);
		startService(service);
	}
	
	/**
	 * Only the three RingtoneManager types used by this screen have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; storage mounted read-only returns a different state and so counts
	 * as unavailable.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}
	
	/**
	 * With a title, the available artist, album and year follow in parentheses, comma separated:
	 * title T, artist A and year Y give T (A, Y); album B only gives T (B). A remote item gets a
	 * space and its URI appended. With no title the URI alone is used. The result is always
	 * wrapped in the listening_to string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ')';
				} else {
					text = title;
				}
				if (audioItem.isRemote()) {
					if (text.length() > 0) {
						text += ' ';
					}
					text += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
	 * the service only when it holds this list; otherwise they just move the local current index
	 * and redraw the rows. Shuffle toggles SEQUENTIAL to SHUFFLE and any other mode to SEQUENTIAL;
	 * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				// use last played audio (either first time or current restarted audio)
				intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", 
						playlist != null? playlist.getCurrentIndex(): 0);
				intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, 
						audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, 
						audioService.getClass()));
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
				startService(new Intent(audioService.getNextAction(), null, this, 
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			PlaylistMode shuffleMode = getShuffleMode();
			boolean shuffle = shuffleMode == PlaylistMode.SEQUENTIAL;
			setShuffleMode(shuffle? PlaylistMode.SHUFFLE: PlaylistMode.SEQUENTIAL, 
					shuffle? getString(R.string.audio_shuffle_is_on): getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also clears a deferred start, so a menu created later does not show the spinner.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Looks up the seek bar afresh, which also restarts the progress loop after onStop cleared it.
	 * Without a service, or with the service on another list, the controls show the idle state and
	 * the method returns. Otherwise the bar's maximum is the track duration, a position or
	 * duration of -1 shows 0:00, and while playing progressUpdater is scheduled after 1000 ms.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				
				// The title is replaced only when its view had to be looked up again or no real
				// title is shown yet, so a status or error text set by a broadcast stays
				// otherwise.
				if (titleView == null || statusText == null || 
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setTimeCurrent(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTimeTotal(TimeFormatter.format(duration));
				} else {
					setTimeTotal("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only when the service plays this list; the time
					// label follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setTimeCurrent(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the list from the JSON file if it is no older than period
	 * milliseconds. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and falls back to
	 * expandPlaylist on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long period) {
		Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.action.LOAD", 
				null, this, Audio331237_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331237_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", period);
		startService(intent);
	}
	
	/**
	 * The list is handed to the manager before the save intent is sent, since the manager saves
	 * the list stored there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.action.SAVE", 
				null, this, Audio331237_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331237_playlist.json");
		
		Audio331237_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// Hands the freshly loaded playlist to the service, keeping its current track when it is the same list
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkConsistency();
				// Both callers assign the field before calling, so playlist and newPlaylist are
				// the same object here. When the service's list differs but is the same list as
				// the new one, the current track carries over: the service's own index is used if
				// it points at the item the service is on; otherwise the new list is searched for
				// that item, then by URI.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// A service list unrelated to the new one is left in place and nothing is
					// handed over.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), 
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Needs the bound cache service to turn the URL into a file path; false when the service is
	 * absent or the URL is null or empty.
	 */
	private boolean isCacheFilePresent(String url) {
		return cacheService != null && url != null && url.length() > 0 && 
				new File(cacheService.getFilePath(url)).exists();
	}
	
	/**
	 * The binder is a ServiceBinder whose serviceReference may yield null, in which case
	 * audioService stays null and only the idle controls and icons are updated.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
	    public void onServiceConnected(ComponentName connectedClassName, IBinder binder) {
	    	audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
	    	refreshPlaybackUi();
	    	
	        if (audioService != null && isCurrentPlaylistPlaying()) {
		        boolean isPaused = audioService.getState() == PlaybackState.Paused;
		        if (isPaused) {
			        if (blinker != null) {
			        	blinker.start();
			        }
		        }
	        }
	        
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// An empty or missing service list is seeded with this screen's list without
				// starting playback.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
				
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
	    }
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at its record file and merges this screen's cache
	 * records into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
	    public void onServiceConnected(ComponentName connectedClassName, IBinder binder) {
	    	cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio331237_cache.dat");
	    }
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	
	/**
	 * Reconciles the cache records of the playlist's tracks with the files on disk in the
	 * background and reports whether any record changed, so onPostExecute redraws the rows only
	 * then. When auto-cache is off, isCached is false, so every entry flagged downloaded is
	 * cleared.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		Audio331237 activity;
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean autoCache = CacheSettings.isAutoCacheEnabled();
				boolean restartInterrupted = CacheSettings.isRestartInterruptedEnabled();
				// With the service connected the pass also restarts queued downloads when that
				// setting is on, marks PLAYING or STREAMING entries of other tracks as STOPPED,
				// and records the current track as STREAMING, PLAYING or PAUSED.
				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used instead of
					// the service's current item.
					AudioItem currentItem = isPlaylist? activity.audioService.getCurrentItem(): AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						// Checked on each item so a cancel from onStop ends the pass early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean isSameTrack = item.matches(currentItem);
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								boolean isCached = autoCache && activity.isCacheFilePresent(cacheItem.fileName);
								if (!isCached) {
									// remember that the cache is wrong
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = autoCache && activity.isCacheFilePresent(cacheItem.fileName);
								if (isCached) {
									// remember that the cache is right
									activity.cacheService.setDownloaded(url, true);
								} else {
									// remember that the cache is wrong
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (restartInterrupted && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								if (!isPlaylist || !isSameTrack) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The playback-state update below applies only to the service's current
						// track of this list.
						if (!isPlaylist || !isSameTrack) {
							continue;
						}
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				} else {
					// Without the service only the downloaded flags are checked against the files.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(url);
							if (cacheItem.downloaded) {
								boolean isCached = autoCache && activity.isCacheFilePresent(cacheItem.fileName);
								if (!isCached) {
									// remember that the cache is wrong
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isCached = autoCache && activity.isCacheFilePresent(cacheItem.fileName);
								if (isCached) {
									// remember that the cache is right
									activity.cacheService.setDownloaded(url, true);
								} else {
									// remember that the cache is wrong
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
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
		protected void onPostExecute(Boolean changed) {
			// A cancelled task never touches the adapter.
			if (isCancelled()) {
				return;
			}
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
	 * Every broadcast is dropped unless the service is playing this list, so another screen's
	 * playback never changes these controls. The rows are redrawn after each state change so they
	 * can show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
				String state = 
						intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException for a missing STATE extra and
				// IllegalArgumentException for an unknown name.
				PlaybackState playbackState = PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						resetBlink();
						// A stop blanks the title unless it already shows the no-track text.
						if (statusText != null && 
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
				
			} else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the no-track string; with the service stopped, any other text
				// is blanked unless the no-track text is already shown.
				String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
					if (statusText != null && 
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
        		String status = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
        		if (status != null) {
					setTrackTitle(status);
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
			if ("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR".equals(action)) {
			}
			
		}
		
	}
	
	/**
	 * Reacts to the manager's results. A loaded or expanded list replaces the field, gets the
	 * stored shuffle and repeat modes, is reconciled with the service and shown; a list that could
	 * not be loaded triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) { 
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameList = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					// Decided against the old list before the field is replaced: a service with no
					// list, or with this same list, takes the new one below.
					if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
						sameList = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				Playlist p = Audio331237_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written back at once, now carrying the stored modes and
					// the service's current track.
					savePlaylist();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
			        if (audioService != null && isCurrentPlaylistPlaying()) {
				        boolean isPaused = audioService.getState() == PlaybackState.Paused;
				        if (isPaused) {
					        if (blinker != null) {
					        	blinker.start();
					        }
				        }
			        }
				}
			} else if ("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameList = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (audioPlaylist == null || audioPlaylist.isSameAs(playlist)) {
						sameList = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				Playlist p = Audio331237_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefresh();
			} else if ("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev704580.app802972.Audio331237.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Enum.valueOf throws IllegalArgumentException if the STATUS extra is not a
					// PlaylistStatus name; only an expanding error acts, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Pause shows only when playing is requested and the service holds this list; play and pause
	 * are always shown one at a time.
	 */
	private void updatePlayPauseButtons(boolean show) {
		show = show && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only changes its tint to the active color.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable, told apart by tint.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Reuses one Toast and replaces its text, so quick taps on the indicators update the message
	 * in place.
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

	private void setTimeTotal(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTimeCurrent(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the title view is absent, so saved state and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text); 
		}
	}
	
	/**
	 * Each tick alternates the current-time label between visible and invisible; started on a
	 * Paused state and stopped by resetBlink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	
	/**
	 * Acts only once currentTimeView has been looked up; it stops the blinker and leaves the label
	 * visible.
	 */
	private void resetBlink() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Updates the bar and time once a second and reschedules itself only while the service is
	 * playing. The loop ends on pause or stop, or when onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
