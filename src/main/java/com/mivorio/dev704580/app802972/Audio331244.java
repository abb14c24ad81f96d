/*
 * Drives one audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView,
 * and forwards play, pause, seek, shuffle and repeat requests to a bound AudioService, while its
 * receivers mirror that service's broadcasts in the control bar. Expandable playlists are loaded
 * from, or expanded into, a saved JSON file by Audio331244_PlaylistManager, which answers through
 * local broadcasts; static ones are built directly in onCreate. Binding and receiver registration
 * happen in onStart and are undone in onStop, so every service-dependent path must tolerate a null
 * audioService.
 */
package com.mivorio.dev704580.app802972;

import android.Manifest;
import android.app.Activity;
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
import android.graphics.Color;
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

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Handles its own control-bar clicks, plus row clicks and context-menu requests from
 * PlaylistAdapter. refreshPlaylistAdapter passes this activity to the adapter as both of those
 * listeners.
 */
public class Audio331244
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so a single checker serves every instance of this screen.
     */
    private static MivorioActivity.ReachabilityChecker navigationHelper = new MivorioActivity.ReachabilityChecker();
    private static boolean enabled = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved in the instance state and compared with the no_track string to decide whether the
     * current title may be overwritten or cleared.
     */
    private String statusText;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Background pass that reconciles cache records; onStop cancels it and drops the reference.
     */
    private CacheStateUpdateTask cacheStateTask;
    /**
     * True when the track resource arrays describe an expandable playlist. It decides whether the
     * playlist comes from Audio331244_PlaylistManager, whether onRestart reloads it and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from track 0 once both the playlist and the service are available. It is
     * consumed by onServiceConnected or refreshPlaylistAdapter, and onCreate resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Holds a refresh animation requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;

    // View settings
    int accentColor = Color.WHITE;
    private int toolbarColor;
    /**
     * Tint for active controls, replaced in applyToolbarColors by the toolbar theme or swatch
     * colour. inactiveTint starts equal to it and is dimmed from it there.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is
     * reset to -1 once acted on, so it fires only once.
     */
    private int autoPlayIndex = -1;
    private int lastRotation = -1;
    private boolean retainingConfig;

    // Playback settings
    private int pendingRequestType = -1;
    /**
     * Action and track index waiting on a permission answer. The action uses 1 for ringtone, 2 for
     * notification and 3 for alarm, matching the context-menu groups and permission request codes.
     * Both values are reset to -1 when the request completes or is declined.
     */
    private int pendingItemIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    // Player UI state
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * One reused Toast, so showToast replaces the text on a single toast object.
     */
    private Toast statusToast = null;

    // Service binding
    private boolean serviceBound = false;
    /**
     * Set while a bind is in flight, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound. onStop clears both flags.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private CacheConnectionHelper cacheHelper;

    // Set ringtone stuff
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate the context-menu entries and their handlers. As initialised, only sharing
     * is offered. The ringtone entry additionally requires a device with telephony.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction = true;

    // Metadata stuff (dialog messages)
    private View trackInfoView;
    /**
     * Values shown in track info dialog 2. They are filled by showTrackInfo or the
     * TrackInfoListener, saved in onSaveInstanceState and restored in onCreate, so the dialog can
     * be redrawn after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state, so onPrepareDialog can start the fetch again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; it is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose info fetch failed with code -3 or -1; isNewHtml compares
     * against it. Declared volatile so writes from the fetch callbacks are visible to other
     * threads.
     */
    volatile String lastFailedHtml;
    /**
     * True from the moment dialog 2 is shown until it is dismissed with OK or cancelled.
     */
    boolean showingTrackInfo;

    /**
     * Flipped on every blink run, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. The info callbacks post through it before touching dialogs and fields.
     */
    private final Handler handler = new Handler();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Used for all three receivers; only broadcasts sent through the same manager inside this
     * process reach them.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331244_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained here because onStart, which runs after onCreate, registers the receivers with
        // it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio331244_activity_title);

        // Inflate view stub for music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the root id from its own layout file
            // instead of taking one from the stub.
            viewStub.setInflatedId(-1);
            View inflaterView = viewStub.inflate();
            if (inflaterView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Set references to music control views
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Every control routes its clicks to onClick, which branches on the view id. A control
        // missing from the layout is simply skipped.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Init the playlist UI
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Adding or removing rows never changes the RecyclerView's own bounds, so it can skip
        // relaying itself out.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // WHITE doubles as the "not fetched yet" marker, so the real accent colour is read only
        // once.
        if (accentColor == Color.WHITE) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore saved state
        boolean gettingTrackInfo = false;
        // gettingTrackInfo becomes true when a track-info fetch was interrupted by recreation.
        // Together with showingTrackInfo it removes the one-day age limit below.
        if (savedInstanceState != null) {
            // Metadata-related state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the dialog text, so onPrepareDialog can redraw dialog 2 without a new
            // fetch.
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Other UI state
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title, including any error text, before any service state
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // If the intent names a track to play, save its index
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack. After recreation the extra is ignored, so the
        // same request is not acted on a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;
        // While the manager is busy, its result arrives later by broadcast, so nothing is loaded
        // or built here. The else branch only restores the flags and the refresh animation.
        if (!Audio331244_PlaylistManager.isBusy(this)) {
            // Check if the playlist is static or expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331244_track_types, R.array.Audio331244_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // If we're not showing the info dialog, and not getting track info, only load a recent enough playlist
                long expirationMillis = (showingTrackInfo || gettingTrackInfo)?0:TimeUnit.DAYS.toMillis(1);
                // Worked values: one day is 86,400,000 ms. While the info dialog is showing or
                // info was being fetched, the maximum age passed is 0 instead.
                loadPlaylistAfter(expirationMillis);
            } else {
                // Static playlist: it is built synchronously from the four resource arrays under
                // the same id that expandPlaylist uses, takes the saved shuffle and repeat modes,
                // and is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio331244/playlist_12";
                builder = builder.addTracks(this, R.array.Audio331244_track_files, R.array.Audio331244_track_titles, R.array.Audio331244_track_descriptions, R.array.Audio331244_track_types);
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                builder.playlistMode = resolvePlaylistMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331244_track_types, R.array.Audio331244_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the spinner when an expansion begun before recreation is still running. If
            // the menu is not ready yet, startRefreshAnimation records the request in
            // startProgressWhenReady instead.
            if (Audio331244_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        Activity activity = this;
        // Automatically direct hardware volume keys to change stream volume
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager wmgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wmgr.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // Set toolbar colors
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Colours the control bar. A WHITE argument means the active tint is read from the toolbar
     * theme's text colour, and the previous tint is kept if the theme attribute is unset; any
     * other value is used directly. The inactive tint is the theme's dimmed form of the active one
     * and is applied only to the shuffle and repeat indicators. updateShuffleIcon and
     * updateRepeatIcon later switch those indicators between the two tints.
     */
    private void applyToolbarColors(int toolbarButtonsColor) {
        if (toolbarButtonsColor == Color.WHITE) {
            // Toolbar buttons color
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = toolbarButtonsColor;
        }
        // Get inactive buttons color
        inactiveTint = activeTint;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), activeTint);
        }
        ImageView v;
        v = (ImageView) findViewById(R.id.play);
        if (null != v) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (null != v) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (null != tv) {
            tv.setTextColor(activeTint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (null != tv) {
            tv.setTextColor(activeTint);
        }
        v = (ImageView) findViewById(R.id.prev);
        if (null != v) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (null != v) {
            v.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != v) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != v) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (null != tv) {
            tv.setTextColor(activeTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int buttonsColor) {
        // WHITE from the swatch is treated as "no colour", which leaves the control-bar background
        // unchanged. Button colours are applied either way.
        if (bgColor != Color.WHITE) {
            toolbarColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(buttonsColor);
    }

    @Override
    public void onStart() {
        // The audio service is bound only if it is neither bound nor being bound; BIND_AUTO_CREATE
        // creates it if it is not running. The closing updatePlaybackUi runs before
        // onServiceConnected, so it first shows the no-track state until the connection calls it
        // again.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE",0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service supplies download state for CacheStateUpdateTask and the download
        // context-menu actions. While it is unbound, those actions fall back to startService
        // intents.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Setup broadcast receiver for the audio service
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters the receivers and nulls the fields, so each start/stop pair registers
            // each receiver exactly once.
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,receiverFilter);
            }
        }
        // Setup broadcast receiver for set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,receiverFilter);
            }
        }
        // Setup broadcast receiver for playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,receiverFilter);
            }
        }
        // Update playback UI
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Runs only when returning from the stopped state, and only for expandable playlists. A
        // manager status of EXPANDED expands again, SAVED reloads with the one-day limit, and any
        // other status leaves the playlist as it is.
        super.onRestart();
        // Only expandable playlists are reloaded here
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331244_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistAfter(TimeUnit.DAYS.toMillis(1));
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

    @Override
    public void onPause() {
        // The list scroll and playlist position are stored on every pause, so restoreListScroll
        // can use them on the next adapter refresh.
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart. Saving is skipped while the manager is working, so a save is
        // not started on top of a load or expansion still under way.
        super.onStop();
        // Save an expandable playlist unless the playlist manager is still working
        if (playlistExpandable && !Audio331244_PlaylistManager.isWorking(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            // cancel(true) may interrupt the background pass. Its loops check isCancelled and end
            // early, and AsyncTask does not call onPostExecute for a cancelled task.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Stop listening for changes
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // serviceBinding is cleared as well, so the next onStart binds again.
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Stop listening for UI broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Stop listening for SetRingtone broadcasts
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Stop listening for PlaylistManager broadcasts
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these cached views forces fresh lookups later. With seekBar null,
        // progressUpdater and the POSITION_CHANGED handler stop touching the bar. A null
        // trackTitleView lets updatePlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The info task is asked to stop, and the pending item and service reference are dropped,
        // so this destroyed instance holds neither.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change recreation; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything needed to rebuild the info dialog and the control bar is written here and
        // read back in onCreate, not in onRestoreInstanceState.
        super.onSaveInstanceState(outState);
        // Save metadata-related state
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is read from the live dialog only while it is showing.
        // Otherwise the key is not written, and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save global state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the control bar. Every broadcast is dropped unless
     * the service holds this screen's playlist, so playback from another playlist never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // onStop may have nulled the seek bar, so it is looked up again before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        // setCurrentTimeText runs before startTimeBlink so that timeCurrentView
                        // has already been looked up; startTimeBlink does nothing while that view
                        // is null.
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTimeBlink();
                        // Clears whatever title or error text is showing, but leaves the no_track
                        // placeholder in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the service's now-playing text at once and already
                        // treats the track as playing for the buttons.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing reloads duration, position and title through updatePlaybackUi,
                        // which also schedules progressUpdater.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        startTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused stops the blink rather than starting it, so the time label stops
                        // alternating.
                        blinkTimer.stop();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change, so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra serves both as seek-bar progress and, through TimeFormatter,
                // as the label text. A missing extra gives 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Check if the title is empty text and no error text is showing
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                // Worked cases: empty or missing text shows no_track. Non-empty text arriving
                // while the service is Stopped and a non-placeholder title is showing becomes an
                // empty title. Any other text is shown as given.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                // Show the error in the track title
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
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
     * Applies the results of the manager's load and expand work. Both LOADED and EXPANDED take
     * getCurrentPlaylist(), reapply the saved modes, hand the playlist to the service and redraw.
     * LOADED also saves it again and refreshes the control bar, while EXPANDED stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update playlist and service
                boolean samePlaylist = false;
                // samePlaylist can become true only while audioService is non-null, which guards
                // the audioService calls below. It compares against the old playlist, before the
                // field is replaced.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = false;
                    }
                }
                // Modes are resolved before the playlist field changes, but resolution prefers the
                // saved preferences either way.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlaylistMode shuffleMode = resolvePlaylistMode();
                Playlist currentPlaylist = Audio331244_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(resolvePlaylistMode());
                    updateRepeatIcon(resolveRepeatMode());
                    savePlaylist();
                    // A service that had no playlist, or already held this one, is switched over
                    // directly, on top of the handoff setPlaylist performs.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // While the service is paused on this playlist, the time-label blink is
                    // stopped.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays; that request
                // also asks for the result to be saved.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update playlist and service
                boolean samePlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlaylistMode shuffleMode = resolvePlaylistMode();
                Playlist currentPlaylist = Audio331244_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    setPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(resolvePlaylistMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs UI work here: it stops the spinner started by
                // expandPlaylist. A status string that is not a PlaylistStatus name makes valueOf
                // throw IllegalArgumentException.
                String status = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    /**
     * Starts an expansion in Audio331244_PlaylistManager. An empty automatic playlist with this
     * screen's id and the saved modes becomes the manager's current playlist. The intent carries
     * the four resource array ids, the JSON file name and a save-after flag.
     * PlaylistManagerReceiver handles the answer and stops the spinner started here.
     */
    private void expandPlaylist() {
        // Create and send a new expand intent
        Intent serviceIntent = new Intent("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331244_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio331244/playlist_12";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.playlistMode = resolvePlaylistMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before the intent is sent; PlaylistManagerReceiver later reads the resulting
        // playlist back through getCurrentPlaylist.
        Audio331244_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331244_track_files);
        serviceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331244_track_titles);
        serviceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331244_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331244_track_types);
        serviceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331244_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    // Hands the playlist to the service, keeping the service's current track selected
    private void setPlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Both callers assign newPlaylist to the playlist field first, so this asks
                // whether the service's copy already equals the incoming one. If it does, only the
                // player state is copied across.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service holding a playlist that is not the same as newPlaylist keeps it,
                    // and the method returns without handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Worked case: if the service's current index is 3 and item 3 is the service's
                    // current item, 3 is reused. If the index were -1 or a different item, the
                    // current item is searched in newPlaylist, first by item and then by uri; if
                    // found at 5, index 5 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or any other index newPlaylist rejects as invalid, leaves
                    // newPlaylist's own selection untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied, so saveListState stores it with the
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every handoff in this class resets startIndex to 0 right after setPlaylist.
            audioService.startIndex = 0;
        }
    }

    // ============================================
    // Service connection
    // ============================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on each bind. It stores the service, syncs the UI, settles which copy of the
        // playlist is used, then starts any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The binder exposes a reference to the service. Its result is checked for null before
            // the playlist handoff below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkTimer.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no tracks yet; hand it this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the most recent copy of the playlist
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Play this track if an autoplay index is set
                if (autoPlayIndex >= 0) {
                    // autoPlayIndex takes priority over pendingAutoPlay. Both are cleared, so the
                    // request runs only once, even across reconnections.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Start playing from the beginning
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are refreshed even before a playlist exists, using the saved modes.
            Playlist.PlaylistMode mode = resolvePlaylistMode();
            updateShuffleIcon(mode);
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            // The current file is set first, then this screen's own cache file is merged in; the
            // calls happen in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio331244_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Background pass that reconciles each playlist row's cache record with the file system and
     * with the service's playback. It returns whether any record changed, and onPostExecute then
     * redraws the list. Everything it touches is reached through its activity field.
     */
    final class CacheStateUpdateTask
            extends AsyncTask {

        Audio331244 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean stateChanged = false;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (playlist != null && activity.audioCacheService != null) {
                // Get settings to be used later
                boolean cacheIsOn = CacheSettings.isCacheEnabled();
                boolean autoDownloadIsOn = CacheSettings.isAutoDownloadEnabled();
                // Check if the current playlist is also set in the service
                if (activity.audioService != null) {
                    // With the audio service bound, the pass also syncs the now-playing row. The
                    // else branch further down performs only the file checks.
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a different playlist an empty item is used, and item.matches compares
                    // against it, so the now-playing row is looked for only when the service holds
                    // this playlist.
                    AudioItem nowPlayingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String id = item.uri;
                        boolean isNowPlayingItem = item.matches(nowPlayingItem);
                        // Check if this track is being tracked
                        if (activity.audioCacheService.isTracked(id)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                            // A record marked downloaded is demoted when caching is off, when it
                            // has no file name, or when its file no longer exists.
                            if (cacheItem.downloaded) {
                                // Make sure the item is downloaded
                                boolean isDownloadedAndExists = false;
                                if (cacheIsOn) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) isDownloadedAndExists = true;
                                        }
                                    }
                                }
                                if (!isDownloadedAndExists) {
                                    activity.audioCacheService.setDownloaded(id, false);
                                    stateChanged = true;
                                }
                            } else {
                                // Make sure the file still exists
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record not marked downloaded but in DOWNLOADED state is
                                    // settled either way. It is promoted if its file exists and
                                    // reset to NONE otherwise, and both outcomes count as a
                                    // change.
                                    boolean isDownloadedAndExists = false;
                                    if (cacheIsOn) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists()) isDownloadedAndExists = true;
                                            }
                                        }
                                    }
                                    if (isDownloadedAndExists) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued items that are downloadable and not
                            // live streams are started. PLAYING or STREAMING records that are not
                            // the current item become STOPPED.
                            if (autoDownloadIsOn && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // Check whether this is the item that is playing
                                if (!isSamePlaylist || !isNowPlayingItem) {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                                    stateChanged = true;
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves the record
                        // unchanged.
                        if (isSamePlaylist && isNowPlayingItem) {
                            // Update the state of the current item.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                                }
                                stateChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                                stateChanged = true;
                            }
                        }
                    }
                } else {
                    // The same two file checks as above, without any playback sync.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String id = item.uri;
                        // Check if this track is being tracked
                        if (activity.audioCacheService.isTracked(id)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                            if (cacheItem.downloaded) {
                                // Make sure the item is downloaded
                                boolean isDownloadedAndExists = false;
                                if (cacheIsOn) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file.exists()) isDownloadedAndExists = true;
                                        }
                                    }
                                }
                                if (!isDownloadedAndExists) {
                                    activity.audioCacheService.setDownloaded(id, false);
                                    stateChanged = true;
                                }
                            } else {
                                // Make sure the file still exists
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloadedAndExists = false;
                                    if (cacheIsOn) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                                if (file.exists()) isDownloadedAndExists = true;
                                            }
                                        }
                                    }
                                    if (isDownloadedAndExists) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return stateChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed Boolean. The list is redrawn only when the pass
            // was not cancelled and changed something.
            Boolean stateChanged = (Boolean) result;
            if (!isCancelled()) {
                if (stateChanged && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Binds the playlist to the RecyclerView, creating the PlaylistAdapter on first use with this
     * activity as its click and context-menu listener. It then restores the saved scroll and
     * honours any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331244);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // Start playing if programmatic request, and not already playing.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist. Worked case: paused on this same
                // playlist, nothing starts, and the paused track is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                // The index is consumed whether or not playback started.
                autoPlayIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when both a playlist and a service exist; pendingAutoPlay is cleared
            // after either branch.
            pendingAutoPlay = false;
        }
    }

    // ============================================
    // Playlist adapter events
    // ============================================

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Selects the position locally. Then, if the adapter has an item there and the service is
     * bound, it hands over the playlist and sends the service's play action with the track index.
     * The bindService call covers the case where the service is no longer bound.
     */
    private void playTrack(int position) {
        // Select the track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulling the view forces updatePlaybackUi to rewrite the title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // 1 is the value of Context.BIND_AUTO_CREATE.
                bindService(serviceIntent, audioServiceConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file, separate from the per-activity file used by getPreferences; 0 is
     * MODE_PRIVATE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity",0);
    }

    /**
     * Applies a repeat mode to the service, the local playlist and the icon. It then stores the
     * mode under REPEAT_MODE with a synchronous commit, so resolveRepeatMode reads it back at
     * once. A null or empty message shows no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Send request to the service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Update current playlist if available
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Update icon
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show a toast message if a message string is specified
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies shuffle the same way. Choosing SHUFFLE reshuffles the local playlist on every call.
     * The service's playlist is shuffled only when there is no local playlist or when hasSameOrder
     * reports a different order. Switching to SEQUENTIAL changes only the mode fields here.
     */
    private void applyPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
        // Update current playlist if available
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null?audioService.getPlaylist():null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // Update icon
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show a toast message if a message string is specified
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Lookup order is saved preference, then playlist, then service, then OFF. loadSavedRepeatMode
     * returns null only when no preferences object is available, because a missing key already
     * defaults to OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.PlaylistMode resolvePlaylistMode() {
        Playlist.PlaylistMode mode = loadSavedPlaylistMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.PlaylistMode loadSavedPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row recorded by saveListState. The default of 0 is the top of the list.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When a playlist
     * exists, it also stores the playlist's player state name and current index. All of this goes
     * to this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // ============================================
    // Options and context menus
    // ============================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show share icon
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Show refresh icon if needed
        if (needRefreshAction) {
            // The refresh item exists only for expandable playlists. Keeping its reference lets
            // the refresh animation methods expand or collapse its action view, and a spinner
            // requested earlier starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Worked case: a saved SHUFFLE mode checks shuffle_mode_on, and so does any mode
                // other than SEQUENTIAL.
                Playlist.PlaylistMode selectedMode = resolvePlaylistMode();
                int resId = selectedMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Update repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode selectedMode = resolveRepeatMode();
                // Repeat defaults to the off entry; ONE_TRACK and ALL_TRACKS check the single and
                // all entries.
                int resId = R.id.repeat_mode_off;
                switch(selectedMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Call the superclass after all menu items and submenus have been updated.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text is built in this order. First, the service's now-playing text wrapped
                // in listening_to, unless it is empty or no_track, plus a space and the uri if the
                // current item is remote. Failing that, the local selection through
                // getNowPlayingText. As a last resort, the app name wrapped in listening_to.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent3 = new Intent(Intent.ACTION_SEND);
                intent3.setType("text/plain");
                intent3.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent3);
                handled = true;
                break;
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
            // them.
            case R.id.shuffle_mode_off:
                applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu are applied only when a playlist exists.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it once the expanded list arrives.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as the service's stop action intent.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            // Call the superclass after trying to handle the event
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Central test of this screen: broadcasts, button state and prev/next routing all depend on
     * whether the service's playlist isSameAs this one. Returns false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        // True if the service holds this playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onCreateContextMenu( ContextMenu menu, int index )
    {
        // Each entry's item id is the track index and its group id is the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group.
        // An invalid index adds no entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Get the item being selected
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add ringtone option if the device is a phone
            if (ringtoneAllowed && isPhoneCapable()) {
                // isPhoneCapable returns false only for PHONE_TYPE_NONE devices, and those get no
                // ringtone entry.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            // Add other options if enabled
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            addTrackActions(menu, index, selectedItem);
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // The item id is the track index, as set in onCreateContextMenu.
        int trackIndex = item.getItemId();
        // -1 is not a track index, so such items go to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Set ringtone
                if (ringtoneAllowed) {
                    // Permission chain for groups 1 to 3. Without the write-settings grant, the
                    // system settings screen is opened first, and onActivityResult with code 50
                    // continues the chain. With the grant, storage permission is checked directly,
                    // and setRingtone runs once both are held.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Set alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share
                if (shareAllowed) {
                    // The share intent is built only when the row's item exists; otherwise a toast
                    // explains why nothing is shared.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if (item2 != null) {
                            String shareText;
                            shareText = getNowPlayingText(item2);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 6:
                // Show the track info in a dialog
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        // Stores the item and shows progress dialog 3. onPrepareDialog for id 3
                        // starts the fetch, then swaps in dialog 2 on success or dialog 1 on
                        // failure.
                        pendingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and play when finished
                // Builds a PendingIntent that starts AudioService's play action for this track,
                // carrying the playlist id, the manager's action prefix, the title and a nested
                // PendingIntent that reloads the saved playlist. It is handed to the cache service
                // along with the download. Each PendingIntent gets its own code from
                // RequestCodes.next(), so the two remain distinct.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        int pendingRequestCode = RequestCodes.next();
                        Playlist provider = playlist;
                        String title = item2.title;
                        Intent startIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                        if (provider != null) {
                            startIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", provider.id);
                        }
                        startIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX", Audio331244_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio331244_PlaylistManager.createLoadIntent(this, "Audio331244_playlist.json");
                        startIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent downloadIntent = PendingIntent.getService(this, pendingRequestCode, startIntent, 0);
                        // Without a bound cache service, the same request goes by intent, with
                        // AUTOPLAY true and the play PendingIntent attached.
                        if (downloadIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item2.uri, false, true, downloadIntent);
                            } else {
                                Intent downloadIntent2 = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent2.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", item2.uri);
                                downloadIntent2.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                downloadIntent2.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(downloadIntent2);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Plain download: a direct call when the cache service is bound, otherwise
                        // an intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14: // Play
                playTrack(trackIndex);
                break;
            case 15:
                playTrack(trackIndex);
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause and stop act only when the service holds this playlist and trackIndex
                    // is its current track.
                    if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stoptIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stoptIntent);
                    }
                }
                break;
            case 18: // Reset
                if (audioService != null && playlist != null) {
                    // Reset seeks the service to 0 when this row is the current track of this
                    // playlist. In that case, or whenever the cache service is bound, the cached
                    // progress for the row's uri is zeroed. The list redraws only when something
                    // was actually reset.
                    boolean progressReset = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // Reset the progress for this item.
                            audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        // Reset the progress for this item.
                        audioCacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete cache item
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            // Delete uses a direct call when the cache service is bound, otherwise
                            // the DELETE action intent for the same uri.
                            audioCacheService.deleteCache(item2.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // ============================================
    // Runtime permission
    // ============================================

    private void requestStoragePermission(final int requestType, int index) {
        // requestType also serves as the permission request code, so onRequestPermissionsResult
        // maps 1, 2 and 3 back to ringtone, notification and alarm. The index is kept for that
        // callback.
        pendingRequestType = requestType;
        pendingItemIndex = index;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation is shown first. OK then
            // requests the permission, while Cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio331244.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Already granted: act immediately and clear the pending request.
            switch (requestType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * A back press or outside tap goes to dialogCanceled rather than to the click listener, so
     * callers clear their pending state in both places.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClicked,
                                   DialogInterface.OnCancelListener dialogCanceled) {
        // Both buttons report to the same click listener
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClicked)
                .setNegativeButton(android.R.string.cancel, buttonClicked)
                .setOnCancelListener(dialogCanceled)
                .create()
                .show();
    }

    /**
     * Pending state is cleared after any result. An empty or denied result simply leaves the sound
     * unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need and then opens the system screen where the user grants this package
     * permission to modify system settings. The pending type and index survive until
     * onActivityResult with code 50 checks the grant again.
     */
    private void requestWriteSettingsPermission(final int requestType, final int index) {
        pendingRequestType = requestType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens this app's own entry on the settings
                                // screen.
                                writeSettingsIntent.setData(Uri.parse("package:" + "com.mivorio.dev704580.app802972"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
                });
    }

    /**
     * Below API 23 there is no runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Completes a live-stream info request. It clears the task and pending item, then on the UI
     * thread removes the progress dialog, fills the track-info fields and shows dialog 2. Worked
     * case: title T with song title S becomes T, two line separators, then S. A null or empty
     * StreamInfo gives just T and no stream section.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Build the string
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream section has five lines: online or offline (by status != 0),
                        // current and unique listeners, peak listeners, maximum listeners, and
                        // bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    // Artist, album and year are blanked so values from an earlier track do not
                    // linger in the dialog.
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
     * True for a non-null uri that differs from the last failed one. Worked case: after a stream
     * fails with code -1, asking again for the same uri skips the fetch and shows empty stream
     * info, while any other uri is fetched normally.
     */
    private boolean isNewHtml(String metadataHtml) {
        if (metadataHtml != null && !metadataHtml.equals(lastFailedHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Builds managed dialogs: id 2 is the track info dialog around trackInfoView, and id 3 is the
     * indeterminate progress dialog shown while fetching. Other ids, including dialog 1 shown
     * after failures, come from the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater2 = LayoutInflater.from(this);
                // The inflated view is kept, so onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = inflater2.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) creates and prepares it afresh.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
            public final void onCancel(DialogInterface dialog) {
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                    metadataTask = null;
                    pendingTrackInfoItem = null;
                    removeDialog(3);
                }
            }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the view from the trackInfo
     * fields. For id 3 it starts the fetch for pendingTrackInfoItem, so showing dialog 3 is what
     * begins the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // Each section (title, artist, album, year, stream info, description)
                        // shows text only when it is non-empty. The optional sections are hidden
                        // when empty, so rows from an earlier track do not stay visible.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll happens after the new text is laid out,
                                // restoring the offset saved in onSaveInstanceState.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream info unless this uri was the last to fail. Other items
                // read their tags from an asset file descriptor or from a local uri.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.DownloadListener infoHandler = new StreamInfoTask.DownloadListener() {
                            @Override
                            public final void onStreamInfo(final StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String uri, int code) {
                                // Only codes -3 and -1 record the id: they do not change on a retry.
                                if (code == -3 || code == -1) {
                                    lastFailedHtml = uri;
                                }
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio331244.this.removeDialog(3);
                                            Audio331244.this.showDialog(1);
                                        }
                                    });
                                }
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoHandler);
                        metadataTask = streamInfoTask;
                        // metadataTask is set before execute, so the cancel paths can reach the
                        // task.
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        StreamInfo info = StreamInfo.empty();
                        showTrackInfo(item,info);
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener metadataHandler = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo metadata) {
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // Missing or empty tags fall back to the item's own title
                                        // and description.
                                        if (metadata == null || metadata.isEmpty()) {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                        } else {
                                            trackInfoTitle = metadata.title;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                            trackInfoDescription = item.description;
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // AssetManager.openFd throws IOException for a path it cannot open, and the
                    // catch swaps the progress dialog for dialog 1.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataHandler);
                        metadataTask = assetInfoTask;
                        try {
                            // Asset paths are relative to the playlist folder, if there is one
                            String path = item.uri;
                            // playlist may still be loading after a restore, in which case no
                            // folder is applied.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Worked case: folder "music" with uri "a.mp3" opens
                                // "music/a.mp3".
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            // Show an error
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showDialog(1);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask localInfoTask = new LocalInfoTask(metadataHandler);
                        metadataTask = localInfoTask;
                        localInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // swapped for dialog 1.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showDialog(1);
                    }
                });
            }
        }
    }

    // ============================================
    // Ringtone stuff
    // ============================================

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        // Code 50 is the return from the write-settings screen. If the grant now holds and a
        // request is pending, the chain continues with the storage check; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingItemIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE reports false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) return true;
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks, in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and telephony when the type is ringtone. Each failure shows a toast naming the sound
     * type. On success, the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService.
     */
    private void setRingtone( int trackIndex, int ringtoneType )
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    // Check if this is a streaming source
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneServiceIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneServiceIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneServiceIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are mapped; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel( int type )
    {
        String typeLabel;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and therefore returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the share text for an item: the title, followed by any of artist, album and year in
     * parentheses separated by commas, plus a space and the uri for remote items. Without a title,
     * only the uri is used. Worked case: title Song, artist A and album B give "Song (A, B)". The
     * result always passes through listening_to, even when empty.
     */
    private String getNowPlayingText(AudioItem selectedItem) {
        String newStatus = "";
        if (selectedItem != null) {
            if (selectedItem.title != null && selectedItem.title.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                newStatus += selectedItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    newStatus += " (";
                    if (hasArtist) {
                        newStatus += artist;
                        if (hasAlbum) {
                            newStatus += ", " + album;
                        }
                        if (hasYear) {
                            newStatus += ", " + year;
                        }
                    } else if (hasAlbum) {
                        newStatus += album;
                        if (hasYear) {
                            newStatus += ", " + year;
                        }
                    } else if (hasYear) {
                        newStatus += year;
                    }
                    newStatus += ")";
                }
                if (selectedItem.isRemote()) {
                    if (newStatus.length() > 0) {
                        newStatus += " ";
                    }
                    newStatus += selectedItem.uri;
                }
            } else if (selectedItem.uri != null && selectedItem.uri.length() > 0) {
                newStatus += selectedItem.uri;
            }
        }
        newStatus = getString(R.string.listening_to, newStatus);
        return newStatus;
    }


    // ============================================
    // Service outlets
    // ============================================

    @Override
    public void onClick(View view) {
        // Play hands the playlist over and sends the play action with the local current index, or
        // 0 without a playlist. Pause and stop simply send their service actions.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                // Pause
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                // Stop
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // Previous
                if (isPlayingThisPlaylist()) {
                    // Prev and next drive the service only when it holds this playlist. Otherwise
                    // they move the local selection and redraw the list without starting playback.
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each change.
                Playlist.PlaylistMode selectedMode = resolvePlaylistMode();
                if (selectedMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    applyPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode selectedMode = resolveRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                switch(selectedMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request, and onCreateOptionsMenu starts the animation later. The flag is false whenever the
     * animation is actually running.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ============================================
    // UI update
    // ============================================

    private void updatePlaybackUi() {
        // The seek bar is always looked up again here, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When bound to this playlist, seeking is enabled and duration, position and title are
            // loaded. In any other state the bar is disabled and reset to the no-track placeholder
            // with a blinking 0:00.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped, no title was set, or
                    // the placeholder is showing, so error text survives this refresh.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known, so 0:00 is shown instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // progressUpdater then reschedules itself every 1000 ms while playback
                    // continues.
                    if (audioService.isPlaying()) {
                        // Keep the position display updated
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on each call. Only user drags seek, and only on this
                // playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // Seek this track in the service
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Turn on time label blink
                startTimeBlink();
                // Refresh the list
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age in milliseconds;
     * PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylistAfter(long maxAge) {
        Intent serviceIntent = new Intent("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.action.LOAD", null, this, Audio331244_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331244_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * The playlist to save is handed over through the manager's static current playlist, which is
     * set just before the intent that names the file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev704580.app802972.Audio331244.PlaylistManager.action.SAVE", null, this, Audio331244_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331244_playlist.json");
        Audio331244_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * At most one of play and pause is visible. Pause shows only when playing is true and the
     * service also holds this playlist.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * SHUFFLE keeps whatever drawable is already set and only switches to the active tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and unknown modes use the plain drawable with
     * the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = null;
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null or empty message shows nothing; otherwise the single cached toast is created if
     * needed, retitled and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Needs both the timer and the cached timeCurrentView. Callers set the time text first, so the
     * view has already been looked up.
     */
    private void startTimeBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Blink supporting vars
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run flips the current-time label between visible and invisible, as long as the view
        // has been looked up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service's position and reschedules itself every 1000 ms while the service plays.
     * It stops once playback stops, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Start or continue update tick
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };
}
