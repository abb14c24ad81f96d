/*
 * Shows one audio playlist as a scrolling list and drives its playback through a bound
 * AudioService, with download, progress and cache state kept by a bound AudioCacheService. The
 * playlist is either built at once from resource arrays, or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the Audio331167_PlaylistManager service, which hands the result
 * back through a static slot and a local broadcast. onStart binds both services and registers
 * three local receivers, and onStop undoes each step, so state changes, seek positions,
 * now-playing text and playlist results only arrive between those two calls. Row taps, the row
 * context menu, the transport buttons and the options menu all end up sending action intents to
 * AudioService or AudioCacheService. Shuffle and repeat modes live in a named preferences file,
 * and the list scroll position and player state live in the activity's own preferences.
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
import com.mivorio.dev704580.app802972.Playlist.AdvanceReason;
import com.mivorio.dev704580.app802972.Playlist.PlaylistKind;
import com.mivorio.dev704580.app802972.Playlist.PlaylistMode;
import com.mivorio.dev704580.app802972.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the transport buttons, and its own row-click and
 * context-menu listener for PlaylistAdapter, so all user input on the list and the controls comes
 * back to methods of this class.
 */
public class Audio331167 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true; 
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * key.
	 */
	private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();
	/**
	 * Holds the toolbar colour last reported by onToolbarSwatchReady, and is only updated when
	 * that colour is not -1.
	 */
	private int toolbarColor;
	/**
	 * The text most recently passed to setTrackTitle, kept even when the title view is missing; it
	 * is saved under "StatusText", and several paths compare it with the no_track string to decide
	 * whether to replace the title.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; every use checks
	 * it for null, because the binding may not have finished yet.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set from the cache binder; when it is null, the cache actions fall back to starting
	 * AudioCacheService with DOWNLOAD or DELETE action intents.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop, so no reconciliation pass keeps running while the activity
	 * is stopped.
	 */
	private CacheUpdateTask cacheUpdateTask;
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; a rename on one side
	 * only would silently drop that piece of state after rotation.
	 */
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String LAST_BAD7_HTML = "LastBad7Html";
	private final static String GETTING_TRACK_SCROLLY = "TrackInfoScrollY";
	
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String TRACK_TITLE = "TrackInfoTitle";
	private final static String TRACK_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_ARTIST = "TrackInfoArtist";
	private final static String TRACK_YEAR = "TrackInfoYear";
	private final static String TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_DESCRIPTION = "TrackInfoDescription";
	private final static String REFRESH_AFTER_PAUSE = "StartProgressWhenActionReady";
	private final static String REFRESH_ACTION_NEEDED = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	
	/**
	 * Inflated in onCreateDialog for dialog 2, filled in onPrepareDialog, and read by
	 * onSaveInstanceState for the description's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, restored by a post after the dialog is filled, and
	 * reset to 0 each time new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog; a null or empty value hides that section's heading,
	 * divider line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being looked up; it is saved as a parcelable, so a recreated activity
	 * knows a lookup was pending and onPrepareDialog for dialog 3 starts it again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by every completion path.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last stream whose info lookup failed; isNewHtml returns false for it, so asking
	 * again shows empty stream info at once instead of fetching again.
	 */
	volatile String lastBadHtml;
	
	/**
	 * When true, the playlist comes from the manager service and its JSON file rather than being
	 * built inline; the value survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;

	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Non-null only while the options menu keeps its refresh item, which happens only when
	 * needRefreshAction is true.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before the menu existed, so
	 * onCreateOptionsMenu can start it once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track info dialog is meant to be up; OK or cancel clears it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The activity's playlist; onServiceConnected replaces it with the service's instance when
	 * both are the same playlist, so index and state changes are seen by both.
	 */
	private Playlist playlist;
	private CacheConnectionHelper cacheHelper;
	
	/**
	 * View references looked up lazily; onStop and playTrack null some of them, so the next use
	 * looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Reachability of the parent is decided by the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio331167_activity_title);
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
	
	/**
	 * -1 means the app index has not been looked up yet; onCreate fills it once, and the share
	 * actions use it to get the app name.
	 */
	int appIndex = -1;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All three receivers register with this local manager, so they see only broadcasts sent
		// inside this app's process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio331167_activity_title);

		// The music controls are inflated from a ViewStub; if the layout has no stub, this block
		// is skipped and the later lookups simply find no buttons.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
	        // associate the layout with the viewstub 
	        musicControls.setLayoutResource(R.layout.music_controls);
	        
	        // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
	        // of taking a new one.
	        musicControls.setInflatedId(-1);

	        // inflate the layout
	        if (musicControls.inflate() == null) {
		        // If inflation yields nothing, the stub is hidden so it takes no space.
		        musicControls.setVisibility(View.GONE);
	        }
		}
		
		// Each control is optional in the layout; a missing button is skipped, and the lazy
		// lookups elsewhere try again later.
		if (null == playButton){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		
		if (null == pauseButton){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (null != prevButton) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// The layout must contain R.id.recycler, because playTrack and the receivers call
		// recyclerView.getAdapter() without checking recyclerView for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    // The list's own size does not depend on its contents, so adapter changes need no full
	    // relayout of the RecyclerView.
	    recyclerView.setHasFixedSize(true);
	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // Only looked up when still -1, so the value is kept if onCreate runs again on the same
	    // instance.
	    if (-1 == appIndex) {
	    	appIndex = AppInfo.getAppIndex(this);
	    }
	    
	    // Becomes true when a track info lookup was pending at save time; it makes the playlist
	    // load below use a max age of 0.
	    boolean hasTrackInfoToShow = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				hasTrackInfoToShow = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(GETTING_TRACK_SCROLLY, 0);
			// The saved title text is pushed into the title view at once, so the controls show it
			// before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(REFRESH_AFTER_PAUSE);
			needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		// The auto-play request is only read on a fresh start; after recreation the extra is
		// ignored, so the track is not started a second time.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
	    
	    autoPlayFirst = false;
	    
		// When the manager is already loading or expanding, no second request is sent; only the
		// flags are set, and the animation is restarted if an expansion is under way.
		if (!Audio331167_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio331167_track_types, R.array.Audio331167_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 ms when the track info dialog is involved, and otherwise
				// TimeUnit.DAYS.toMillis(1), which is 86,400,000 ms; the result arrives as a
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
				loadPlaylistFromFile((showingTrackInfo || hasTrackInfoToShow) ? 0 : TimeUnit.DAYS.toMillis(1));
			}
			else {
				// A plain playlist is built directly from the four resource arrays and shown at
				// once, with no manager service involved.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same id string is given to the builder in expandPlaylist, so both paths name
				// the playlist alike.
				builder.id = "Audio331167/playlist_6";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio331167_track_files, R.array.Audio331167_track_titles, R.array.Audio331167_track_descriptions, R.array.Audio331167_track_types);
				trackBuilder.kind = PlaylistKind.AUTOMATIC;
				// Both modes come from the saved preferences first, so a rebuilt list keeps the
				// user's last shuffle and repeat choice.
				trackBuilder.playlistMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				setupList();
			}
		}
		else {
			// On a fresh start the flags are worked out here, because the load already in progress
			// will answer by broadcast; on recreation the saved values are kept.
			if (null == savedInstanceState) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio331167_track_types, R.array.Audio331167_track_files);
			}
			if (Audio331167_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (dis != null) {
			lastRotation = dis.getRotation();
		}
		
		// -1 tells applyColors to take its colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * -1 is a marker meaning "use the toolbar theme's text colour"; any other value is used as
	 * given. If the theme attribute resolves to 0, themeColor keeps its previous value.
	 */
	private void applyColors(int itemColor) {
		if (itemColor == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			themeColor = itemColor;
		}
		
		// The dim colour starts equal to the main colour and is only dimmed when a toolbar theme
		// exists.
		themeDimColor = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeDimColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		
		// Play, pause, prev, next and the time and title texts get the full colour, while the
		// shuffle and repeat indicators start dimmed; the indicator update methods later switch
		// them to full colour for the active modes.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(themeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(themeColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(themeDimColor, PorterDuff.Mode.SRC_IN);
		}

		indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(themeDimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (null != textView) {
			textView.setTextColor(themeColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int hex, int itemColor) {
		if (hex != -1) {
			toolbarColor = hex;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (null != controlsLayout) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(itemColor);
	}

	/**
	 * Playback binding: when it connects, the activity adopts or installs a playlist in the
	 * service, brings the controls up to date and plays any track that is waiting.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service object comes from the binder's serviceReference; it can be null, which
			// is why the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			
			updatePlaybackUi();
			// A service already paused on this playlist makes the elapsed time blink at once, as
			// the Paused broadcast would have done.
			if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (null != blinkTimer) {
					blinkTimer.start();
				}
			}

			if (null != playlist && null != audioService) {
				// if the playlist is ready and we haven't set it into the
				// service yet, do so now
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's playlist
				// without starting playback.
				if (null == servicePlaylist || 0 == servicePlaylist.size()) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else {
					// When the service already holds the same playlist, the activity switches to
					// the service's instance, and the adapter is pointed at it, so the list shows
					// the service's current index and state; a different playlist in the service
					// is left untouched.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				
				// A requested track is played once and then cleared to -1, so a later reconnect
				// does not start it again.
				if (autoPlayTrack >= 0){
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Cache binding: on connect it sets up the cache files.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// The current file name is set first, then this screen's own cache file is loaded and
			// merged.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio331167_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheHelper is cleared together with the flag, so nothing keeps a cache reference
			// once the service is gone.
			cacheBound = false;
			cacheHelper = null;
		}
	};
	
	private int lastRotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra, or -1 for none; onServiceConnected or
	 * setupList uses it once and then resets it.
	 */
	private int autoPlayTrack = -1;
	
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		// bindingPending stops a second bind while the first is still connecting; onStop clears
		// both flags, so the next onStart binds again. The intent carries the START action and
		// player type 0.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls them, so every start and stop pair registers exactly once.
		if (null == audioServiceReceiver) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (null != audioServiceReceiver) {
		    	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		    }
		}
		if (null == ringtoneReceiver) {
		    IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (null != ringtoneReceiver) {
		    	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		    }
		}
		if (null == playlistManagerReceiver) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

	    // Brings the controls up to date at once; if the service is not bound yet they show the
	    // idle state until onServiceConnected updates them again.
	    updatePlaybackUi();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Only expandable playlists react on return: an EXPANDED status starts another expansion, a
	 * SAVED status reloads the file with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio331167_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(TimeUnit.DAYS.toMillis(1));
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * The manager gets an empty playlist with this screen's id, modes and owner through the static
	 * setLoadedPlaylist before the service starts. The intent adds the resource array ids, the
	 * JSON file name and a save-after-expanding flag, and the result returns as PLAYLIST_EXPANDED,
	 * where the animation started here is stopped.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331167_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio331167/playlist_6";
		builder.kind = PlaylistKind.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio331167_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331167_track_files);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331167_track_titles);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331167_track_descriptions);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331167_track_types);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331167_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter the first time and repoints the existing one afterwards, then restores
	 * the saved scroll position and handles any pending auto-play.
	 */
	private void setupList() {
	    if (null == recyclerView) {
	    	return;
	    }
	    if (recyclerView.getAdapter() == null) {
	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331167));
	    }
	    else {
	    	// Adapter already exists
	    	final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    	if (adapter != null) {
	    		adapter.setPlaylist(playlist);
	    	}
	    }
	    // The scroll index comes from preferences written by savePlaybackState, so the list
	    // reopens near where it was left.
	    restoreScrollPosition();
	    
	    // An auto-play request only starts playback when the service is stopped, or paused on a
	    // different playlist, so it never interrupts a track of this same list. For example, with
	    // the service paused on this list and autoPlayTrack 2, nothing plays and autoPlayTrack
	    // becomes -1.
	    if (null != playlist && null != audioService) {
			if (autoPlayTrack >= 0){
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()); 
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist()); 
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Without any auto-play request the method returns here, before the flag reset
				// below.
				return;
			}
			autoPlayFirst = false;
	    }
	}
	
	// PlaylistAdapter.ItemClickListener

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}
	
	/**
	 * Moves the activity's playlist to the position, hands the playlist to the service with
	 * auto-play off, and asks the service to play that index; it does nothing further when the
	 * adapter has no item there or the service is not bound yet.
	 */
	private void playTrack(int position) {
		if (null != playlist) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (null != audioItem && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			// The play action is sent by startService, so playback goes on in the service when the
			// activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			
			if (!serviceBound) {
				bindingPending = true;
				// The flag 1 is Context.BIND_AUTO_CREATE; binding with the play intent lets
				// onServiceConnected update the controls once it connects.
				bindService(intent, serviceConnection, 1);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Menu entries put the action in the group id and the list position in the item id, and
	 * onContextItemSelected decodes both. With ringtoneEnabled, notificationEnabled and
	 * alarmEnabled initialised false in this class, only track info and share are added here.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		if (null != playlist && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry also needs a device with voice telephony.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			addTrackActions(menu, position, item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the row position given in onCreateContextMenu; -1 goes straight to the
		// base class.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound. On API 23 and
			// later WRITE_SETTINGS needs the system settings screen, so without it the action is
			// stored and finished in onActivityResult.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, position);
					}
					else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, position);
					}
					else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, position);
					}
					else {
						requestWriteSettings(3, position);
					}
				}
				break;
			// Share sends plain text built by getListeningToText; an item that cannot be found, or
			// a missing playlist, shows an error toast instead.
			case 4:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String msg = getListeningToText(audioItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
							}
					        sendIntent = new Intent(Intent.ACTION_SEND);
					        sendIntent.setType("text/plain");
					        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// The item is remembered, and showDialog(3) then calls onPrepareDialog, which starts
			// the lookup for it.
			case 6: // track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						pendingTrackItem = item2;
						showDialog(3);
					}
				}
				break;
			// Cache and play only applies to downloadable items that are not live streams. The
			// play intent is wrapped in a PendingIntent handed to the download, together with a
			// second PendingIntent that reloads this playlist's JSON file, so the service can
			// rebuild the playlist when the download completes.
			case 11: // cache and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Request codes come from RequestCodes.next() for both PendingIntents, one
						// for the play intent and one for the reload intent.
						int downloadIntentId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String titleFromItem = audioItem.title;
					    Intent playIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null, this, AudioService.class);
					    playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", position);
					    playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
					    if (null != currentPlaylist) {
						    playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", currentPlaylist.id);
					    }
					    playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX", Audio331167_PlaylistManager.getActionPrefix());
					    if (null != titleFromItem && !titleFromItem.isEmpty()) {
						    playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", titleFromItem);
					    }
						Intent reloadPlaylistIntent = Audio331167_PlaylistManager.createLoadIntent(this, "Audio331167_playlist.json");
					    playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio331167.this, RequestCodes.next(), reloadPlaylistIntent, 0));

					    PendingIntent pendingIntent = PendingIntent.getService(Audio331167.this, downloadIntentId, playIntent, 0);
					    
						if (null != pendingIntent) {
							// With the cache service bound, the download starts directly;
							// otherwise a DOWNLOAD intent carries the same URI, an autoplay flag
							// of true and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain caching uses the same downloadable, non-live check, with autoplay false when
			// it goes through an intent.
			case 12: // cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback for it.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			// Pause and stop only act when the service holds this playlist and the row is its
			// current track, so another track's playback is never touched from a different row.
			case 16: {// pause
				if (null != audioService && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			}
			case 17: { // stop
				if (null != audioService && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			}
			// Resetting progress seeks the service to 0 only for the current track of this
			// playlist; for any other row only the stored progress is cleared. This branch needs a
			// bound playback service even for rows that are not playing.
			case 18: {// reset progress
				if (null != audioService && playlist != null) {
					boolean needUpdate = false;
					
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getTrackUri(position), 0);
						}
						needUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getTrackUri(position), 0);
						needUpdate = true;
					}
					
					// The rows are redrawn so a progress shown in the list drops back to zero.
					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // delete from cache
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(position);
					if (null != audioItem) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						}
						else {
							Intent cacheServiceIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every group handled above reports the event as consumed.
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Remembers the sound type and row across the permission dialog and the settings screen; -1
	 * means nothing is pending. The type doubles as the permission request code, so the result can
	 * be mapped back to 1, 2 or 3.
	 */
	private int pendingType = -1;
	private int pendingItem = -1;
	
	/**
	 * Checks the storage permission before setting a sound. Without it, the rationale dialog or
	 * the permission request follows, and onRequestPermissionsResult finishes the job; with it,
	 * the type is mapped to a RingtoneManager constant at once and the pending pair is cleared.
	 */
	private void setAsSoundWithPermission(final int type, final int position) {
		pendingType = type;
		pendingItem = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
	                    	case DialogInterface.BUTTON_POSITIVE:
	                            // pendingType is used as the request code, so
	                            // onRequestPermissionsResult receives 1, 2 or 3.
	                            ActivityCompat.requestPermissions(Audio331167.this,
	                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
	                            break;
	                    	case DialogInterface.BUTTON_NEGATIVE:
	                    	default:
	                    		pendingType=-1;
	                    		pendingItem=-1;
                        }

                    }
                },
        		new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType=-1;
						pendingItem=-1;
					}
                }
            	);
            } 
            else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } 
        else {
    		// Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
    		// value sets nothing.
    		switch (type) {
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
    		pendingType=-1;
    		pendingItem=-1;
        }
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a separate
	 * cancel listener covers back-press or touching outside.
	 */
	private void showPermissionRationale(final String rationale, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(rationale)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
	}

    /**
     * Request codes 1 to 3 match the sound types used in setAsSoundWithPermission. The pending
     * pair is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {
        switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setAsSound(pendingItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
	
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setAsSound(pendingItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
	
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
				        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				    setAsSound(pendingItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
	        default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
        }
        pendingType=-1;
		pendingItem=-1;
    }
    
    /**
     * Stores the pending action, then offers the system screen for modifying settings; its result
     * comes back to onActivityResult with request code 50.
     */
    private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingItem = position;

		showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                	case DialogInterface.BUTTON_POSITIVE:
                		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                		// The "package:" URI makes the settings screen open directly on this app's
                		// entry.
                		intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                		startActivityForResult(intent, 50);
                        break;
                	case DialogInterface.BUTTON_NEGATIVE:
                	default:
                		pendingType=-1;
                		pendingItem=-1;
                }

            }
        },
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType=-1;
				pendingItem=-1;
			}
        }
    	);
    }
    
    @SuppressWarnings("deprecation")
	private boolean canWriteSettings() {
    	boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

	/**
	 * Clears the task and pending item, then builds the dialog text on the main thread through the
	 * handler. When metadata is present, the title gets the stream's song title after a blank
	 * line, and five lines hold status, listeners, peak, maximum and bitrate.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo metaData) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// The progress dialog is removed first, so dialog 3 is built fresh next time.
					removeDialog(3);
					// StreamInfo.empty() is compared by identity, so that instance counts as "no
					// metadata" and only the item's title is shown.
					if (metaData != null && metaData != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");
						if (metaData.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + metaData.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, metaData.peakListeners) + eol + 
								getString(R.string.metadata_max_listeners, metaData.maxListeners) + eol + 
								getString(R.string.metadata_bitrate, metaData.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank for streams, which hides those
					// sections in onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}
		
	/**
	 * True only for a non-null URI that differs from the last failed one; a null URI counts as not
	 * new, so the dialog opens with empty stream info.
	 */
	private boolean isNewHtml(String sourceUrl) {
		return sourceUrl != null && !sourceUrl.equals(lastBadHtml);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder = null;
		switch (id) {
		case 2: // track info
			// The view is inflated each time the dialog is created and kept in trackInfoView, so
			// onPrepareDialog and onSaveInstanceState read the live copy.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			
			dialog = builder.create();
			break;
		case 3: // getting track info
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup and removes the dialog, so the next
			// showDialog(3) builds a new one; with no task running, it only closes.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
		
		View child = null;
		TextView title = null;
		TextView text = null;
		ScrollView scrollView = null;
		
		switch (id) {
		case 2: // track info
			// Filling is skipped unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					}
					else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				
				// Each section has a heading, a divider line and a text; all three are shown
				// together or hidden together, depending on whether the text is empty.
				child = trackInfoView.findViewById(R.id.artist_heading); // heading
				View childLine = trackInfoView.findViewById(R.id.artist_line); // line between heading and text
				text = (TextView) trackInfoView.findViewById(R.id.artist_text); // content
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (child != null) child.setVisibility(View.VISIBLE);
					if (childLine != null) childLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (child != null) child.setVisibility(View.GONE);
					if (childLine != null) childLine.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				child = trackInfoView.findViewById(R.id.album_heading); // heading
				childLine = trackInfoView.findViewById(R.id.album_line); // line between heading and text
				text = (TextView) trackInfoView.findViewById(R.id.album_text); // content
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (child != null) child.setVisibility(View.VISIBLE);
					if (childLine != null) childLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (child != null) child.setVisibility(View.GONE);
					if (childLine != null) childLine.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				child = trackInfoView.findViewById(R.id.year_heading); // heading
				childLine = trackInfoView.findViewById(R.id.year_line); // line between heading and text
				text = (TextView) trackInfoView.findViewById(R.id.year_text); // content

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (child != null) child.setVisibility(View.VISIBLE);
					if (childLine != null) childLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (child != null) child.setVisibility(View.GONE);
					if (childLine != null) childLine.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				child = trackInfoView.findViewById(R.id.shoutcast_heading); // heading
				childLine = trackInfoView.findViewById(R.id.shoutcast_line); // line between heading and text
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text); // content

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (child != null) child.setVisibility(View.VISIBLE);
					if (childLine != null) childLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (child != null) child.setVisibility(View.GONE);
					if (childLine != null) childLine.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				child = trackInfoView.findViewById(R.id.description_heading); // heading
				childLine = trackInfoView.findViewById(R.id.description_line); // line between heading and text
				text = (TextView) trackInfoView.findViewById(R.id.description_text); // content

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (child != null) child.setVisibility(View.VISIBLE);
					if (childLine != null) childLine.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							final ScrollView sv = scrollView;
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling before layout would have no content to scroll.
							sv.post(new Runnable() { 
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (child != null) child.setVisibility(View.GONE);
					if (childLine != null) childLine.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3: // getting track info
			// With no pending item, as after recreation without one, the progress dialog is
			// removed in a posted task, after this prepare call has returned.
			if (pendingTrackItem == null) {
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
			final AudioItem item = pendingTrackItem;
			// Live streams fetch stream metadata unless this URI failed before. A failure records
			// the URI in lastBadHtml and clears the task and pending item, and success goes
			// through showTrackInfo.
			if (item.type.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingTrackItem = item;
					StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener()
					{
						@Override
						public void onError(String uri, int code) {
							trackInfoTask = null;
							pendingTrackItem = null;
							lastBadHtml = uri;
						}
						@Override
						public void onStreamInfo(StreamInfo metaData) {
							showTrackInfo(item, metaData);
						}
					};
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					trackInfoTask = streamTask;
					streamTask.execute(item.uri);
				}
				else {
					showTrackInfo(item, StreamInfo.empty());
				}
			}
			else {
				pendingTrackItem = item;
				TrackInfoListener callback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						trackInfoTask = null;
						pendingTrackItem = null;
						// The dialog shows the track's tags; a track that can't be read shows them
						// empty.
						removeDialog(3);
						trackInfoTitle = item.title;
						trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
						trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
						trackInfoYear = trackInfo != null ? trackInfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoTask = assetTask;
					try {
						// An asset path is prefixed with the playlist's folder when it has one;
						// for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
						String assetPath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							assetPath = folder + "/" + assetPath;
						}
						assetTask.execute(getAssets().openFd(assetPath));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
					}
				}
				else {
					LocalInfoTask localTask = new LocalInfoTask(callback);
					trackInfoTask = localTask;
					localTask.execute(item.uri);
				}
			}
			break;
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItem != -1) {
					setAsSoundWithPermission(pendingType, pendingItem);
				}
			}
			else {
				pendingType=-1;
				pendingItem=-1;
			}
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Returns true when there is no TelephonyManager, and otherwise true unless the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean supportVoice = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			supportVoice = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return supportVoice;
	}
	
	/**
	 * Checks mounted external storage, a valid row, a non-live track, and telephony for ringtones;
	 * each failed check shows its own toast. On success, SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			Playlist currentPlaylist = playlist;
			if (currentPlaylist != null) {
				item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
				
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by this class have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
		String label = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(state);
	}
	
	/**
	 * Builds the share text from the item's fields and wraps it in the listening_to string. For
	 * example, title "Song", artist "A", no album and year "2000" give "Song (A, 2000)", and a
	 * remote item adds a space and its URI.
	 */
	private String getListeningToText(AudioItem audioItem) {
		String msg = "";
		if (null != audioItem) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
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
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				msg = title;
			}
			else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					msg = audioItem.uri;
				}
			}
		}
		msg = getString(R.string.listening_to, msg);
		return msg;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position and player state on every pause, so they are stored even if
		// the process is ended later.
		savePlaybackState();
		
		retainingInstance = false;
	}
	
    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * cancels background work, unbinds both services and unregisters every receiver. Clearing
	 * bindingPending and the receiver fields lets the next onStart bind and register again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Audio331167_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		
		if (null != cacheUpdateTask) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingPending = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped, so later updates look them up again.
		trackTitleView = null;
		
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() {
		// Cancels any lookup so its callback cannot show a dialog on a destroyed activity.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View child = trackInfoView.findViewById(R.id.scrollview);
				if (child != null) {
					trackInfoScrollY = child.getScrollY();
					outState.putInt(GETTING_TRACK_SCROLLY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_TITLE, trackInfoTitle);
		outState.putString(TRACK_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_ARTIST, trackInfoArtist);
		outState.putString(TRACK_YEAR, trackInfoYear);
		outState.putString(TRACK_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(REFRESH_AFTER_PAUSE, startProgressWhenReady);
		outState.putBoolean(REFRESH_ACTION_NEEDED, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The index comes from the activity's own preferences under "listIndex", with 0 when nothing
	 * was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int lastIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row under "listIndex", plus the playlist's player state name
	 * and current index; commit writes synchronously before the method returns.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) when no row is fully visible is stored as 0.
			if (firstItemPosition == RecyclerView.NO_POSITION) { 
				firstItemPosition = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItemPosition);
					if (null != playlist) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Receives the playback service's local broadcasts and updates the controls, but only while
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context from, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
				intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for null or
				// an unknown name.
				switch (PlaybackState.valueOf(playbackState)) {
					// Preparing shows the new title and the pause button, stops any blinking, and
					// resets the progress to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						// prepare to play
						updatePlayPauseButtons(true);
						stopBlinking();
						
						// reset progress
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused shows the play button and starts the elapsed-time blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the progress; the seek bar is looked up again because onStop
					// may have cleared it. The title is blanked unless it already reads "no
					// track".
					case Stopped:
						if (null == seekBar) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing refreshes the whole panel, which also schedules the one-second
					// progress updates.
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					}
				
				// Rows are redrawn after every state change, so the playing row's look follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions only reach the seek bar once updatePlaybackUi has found it; the value
				// is in the same units as the duration used as its maximum.
				if (null != seekBar) {
					int pos = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text is blanked while the
				// service is stopped and the title is not already "no track".
				if (playingText != null && playingText.length() != 0) {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
							(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
						playingText = "";
					}
				}
				else {
					playingText = getString(R.string.no_track);
				}
				setTrackTitle(playingText);
			}
			else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
			if (!"com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev704580.app802972.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the current one and is
	 * handed to the service, a missing file starts an expansion, and an expansion error stops the
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isSamePlaylist is worked out before the playlist is replaced: false without a
				// service or when the service holds a different list, and true when the service
				// has no playlist at all.
				boolean isSamePlaylist = true;
				if (null == audioService) {
					isSamePlaylist = false;
				}
				else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (null != servicePlaylist) {
						if (!servicePlaylist.isSameAs(playlist)) {
							isSamePlaylist = false;
						}
					}
				}
				
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				
				// The new playlist comes through the manager's static slot, not the intent, and
				// takes the current saved shuffle and repeat modes before it is synced with the
				// service.
				Playlist newPlaylist = Audio331167_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					setupList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back to the file with its current modes.
					savePlaylistToFile();
					
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
					updatePlaybackUi();
					if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (null != blinkTimer) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is built again from resources through an
				// expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = true;
				if (null == audioService) {
					isSamePlaylist = false;
				}
				else {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (null != servicePlaylist) {
						if (!servicePlaylist.isSameAs(playlist)) {
							isSamePlaylist = false;
						}
					}
				}
				
				RepeatMode repeatMode = getRepeatMode();
				PlaylistMode shuffleMode = getShuffleMode();
				
				// Like the load branch, but without saving here, because the expand intent already
				// asked the manager to save; the animation stops whether or not a playlist
				// arrived.
				Playlist newPlaylist = Audio331167_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncServicePlaylist(playlist);
					
					setupList();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING has an effect, stopping the animation; the status extra
					// must name a PlaylistStatus constant or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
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
	
	private boolean blinkOn;
	/**
	 * Each tick shows or hides the elapsed-time text in turn; stopBlinking stops the timer and
	 * leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request, so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    
	    MenuItem shareOption = null;
	    if (shareInMenu) {
			shareOption = menu.findItem(R.id.share);
			if (shareOption != null) {
	        	shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareOption != null) {
		        	shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareOption.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
	    else {
	    	menu.removeItem(R.id.share);
	    }
	    
		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				menuItem = submenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					repeatModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatModeId = R.id.repeat_mode_all;
					break;
				}
				
				menuItem = submenu.findItem(repeatModeId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	    switch (item.getItemId()) {
	    case R.id.goto_current_track: {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}
	    // Refresh saves the scroll position first, because the expanded playlist resets the list
	    // through setupList.
	    case R.id.refresh: {
			handled = true;
			savePlaybackState();

			expandPlaylist();
			break;
		}
	    case R.id.stop: {
			handled = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		}
	    case R.id.shuffle_mode_on: {
	    	setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		}
	    case R.id.shuffle_mode_off: {
	    	setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		}
	    // Repeat items are handled only when a playlist exists; otherwise they pass to the base
	    // class unchanged.
	    case R.id.repeat_mode_off: {
			if (null != playlist) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (null != playlist) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (null != playlist) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		}
	    // The share text prefers the service's now-playing text plus the URI of a remote track,
	    // then the playlist's current item, and falls back to the app name when both are empty.
	    case R.id.share: {
			handled = true;
			String msg = "";
			if (null != audioService && audioService.hasTrack()) {
				String streamTitle = audioService.getNowPlayingText();
				if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, streamTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.uri ;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = getListeningToText(playlist.getCurrentItem());
			}
			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, AppInfo.getAppName(Audio331167.this, appIndex));
			}
			
		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
			break;
	    }
	    }
	    return handled || super.onOptionsItemSelected(item);
	}
	
	private int themeColor = -536870913;
	private int themeDimColor = -536870913;

	private boolean serviceBound = false;
	private boolean bindingPending = false;
	
	/**
	 * Overwritten in onStart with the player type from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One toast is kept and reused, so quick successive messages change its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * True only when both the service and the playlist exist and the service's playlist counts as
	 * the same as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
	}

	// Carries the service's current track and state over to the new playlist, then hands it to the service
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list is neither equal to the current playlist nor the same as the new
		// one, nothing is handed over, so the other list keeps playing.
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.checkConsistency();
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the new list is searched by item and then by URI. An index
					// that is not valid in the new list leaves its current index as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service has a playlist, even when the
				// index carry-over above was skipped.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator, and stores the mode
	 * name under "REPEAT_MODE", where getRepeatMode reads it first.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (null != audioService) {
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences settings = getPrefs();
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Sets the mode on both lists. The service's list is reshuffled only when its order differs
	 * from the activity's, so a list already in the activity's order keeps it; the name is stored
	 * under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String toastText) {
		if (null != playlist) {
			playlist.playlistMode = shuffleMode;
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (null != servicePlaylist) {
			servicePlaylist.playlistMode = shuffleMode;
			if (shuffleMode == PlaylistMode.SHUFFLE && (null == playlist || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences settings = getPrefs();
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (null != toastText && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio331167.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private void setTotalTimeText(String timeText) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(timeText);
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(timeText);
		}
	}
	
	/**
	 * statusText is updated even when no title view exists, so the saved state and later
	 * comparisons still see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}
	
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The saved preference wins. getSavedRepeatMode only returns null when getPrefs does, because
	 * a missing key defaults to OFF; the playlist, then the service, then OFF are used only in
	 * that case.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getSavedRepeatMode();
		if (null == repeatMode) {
			if (null != playlist) {
				repeatMode = playlist.repeatMode;
			}
			else if (null != audioService) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same order as getRepeatMode: the saved mode, then the playlist's, then the service's, then
	 * SEQUENTIAL.
	 */
	private PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = getSavedShuffleMode();
		if (null == shuffleMode) {
			if (null != playlist) {
				shuffleMode = playlist.playlistMode;
			}
			else if (null != audioService) {
				shuffleMode = audioService.getPlaylistMode();
			}
			else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * A named preferences file for the two modes, separate from the activity-private preferences
	 * that hold the scroll index and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private RepeatMode getSavedRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();
		
		if (settings != null) {
			// A stored string that names no RepeatMode constant makes valueOf throw.
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		return repeatMode;
	}
	
	private PlaylistMode getSavedShuffleMode() {
		PlaylistMode shuffleMode = null;
		SharedPreferences settings = getPrefs();
		
		if (settings != null) {
			shuffleMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		
		return shuffleMode;
	}
	
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	
	/**
	 * Asks the manager to load the JSON file no older than maxAge milliseconds; the answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromFile(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.action.LOAD", null, this, Audio331167_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331167_playlist.json");
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The playlist travels through the manager's static slot, so it must be set before the service
	 * starts.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331167.PlaylistManager.action.SAVE", null, this, Audio331167_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331167_playlist.json");
		Audio331167_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * When the service plays this playlist and playing is true, play is hidden and pause shown;
	 * otherwise the reverse. For example, with another playlist playing, playing is true but
	 * isPlayingThisPlaylist is false, so play stays visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlayButton = playing && isPlayingThisPlaylist();
		
		if (null == playButton){
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (showPlayButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (null == pauseButton){
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (showPlayButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(themeDimColor, PorterDuff.Mode.SRC_IN);
				return;
			case SHUFFLE:
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(themeDimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(themeDimColor, PorterDuff.Mode.SRC_IN);
				return;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				return;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				return;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(themeDimColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The seek bar is looked up again on every call, and nothing happens without it. While the
	 * service plays this playlist the bar is enabled and shows position and duration; otherwise
	 * everything returns to the idle "no track" state.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null == seekBar) {
			return;
		}
		
		if (null != audioService && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			
			boolean streamAvailable = audioService.hasTrack();
			
			if (streamAvailable) {
				// The bar's maximum is the track duration, so positions from the service map
				// straight onto it.
				seekBar.setMax(audioService.getDuration());
			}
			
			if (streamAvailable) {
				// The title is only replaced when no view was cached, no text was set, or it reads
				// "no track", so a stream title already shown is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				// A position of -1 is shown as 0:00 with an empty bar; a duration of -1 also shows
				// 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Only user drags seek, and only when the service plays this playlist; changes
					// made by code do not send a seek back to the service.
					if (fromUser && null != audioService) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// do nothing
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			
			updatePlayPauseButtons(false);
			
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Polls the service position once a second while it plays, and stops rescheduling as soon as
	 * it is not playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (null != seekBar) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created with the activity on the main thread, so posted work such as the dialog updates runs
	 * there.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch(v.getId()) {
			// Play hands this playlist to the service and plays its current index, or 0 when there
			// is no playlist.
			case R.id.play:
				if (null != audioService) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			case R.id.pause:
				if (null != audioService) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// With the service on this playlist, prev and next go to the service; otherwise they
			// only move the activity's own cursor and redraw the rows, and nothing plays.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (null != playlist) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (null != playlist) {
					playlist.next(AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
			// with a toast for the new mode.
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Needs a bound cache service and a non-empty name, and checks that a file exists at the path
	 * the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Reconciles the cache entries of the playlist with the files on storage and the current playback state
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * The task reads the playlist and both services through this reference.
		 */
		Audio331167 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// Two passes exist: with a playback service, the cache state of the current track is
			// also updated; without one, only downloaded flags are matched against the files.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean canDownload = CacheSettings.canDownload();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is used, so isCurrent is
					// false for every row.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag whose file is gone, or whose storage is
								// unavailable, is cleared. A DOWNLOADED state without the flag
								// sets the flag when the file exists and resets the state to NONE
								// when it does not.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloadable, non-live items start downloading when
								// settings allow it; a PLAYING or STREAMING mark left on any row
								// that is not the current track becomes STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING while the service plays,
							// and PAUSED while paused; a stopped current track is skipped and does
							// not count as a change.
							if (isSamePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					changed = false;
					// The loop ends early once the task is cancelled; each tracked row whose flag
					// or state is corrected counts as a change.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
