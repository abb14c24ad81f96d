/*
 * Runs a music player screen around one playlist. The list is built either directly from resource
 * arrays, or, when it can be expanded, by Audio331473_PlaylistManager, which loads, expands and
 * saves it and reports back through local broadcasts. In onStart the activity binds to
 * AudioService for playback and to AudioCacheService for downloads, and registers three receivers;
 * onStop releases all of them. The playlist field is the shared state: the adapter, the service
 * and the manager's static loaded-playlist slot are all pointed at it, and the service's own
 * instance replaces it when both describe the same list. Context menu groups drive per-track
 * actions, ringtone permission flows and track info dialogs.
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

/**
 * The activity is its own click listener for the player buttons and handles both row clicks and
 * row context menus from PlaylistAdapter. That is why the adapter is built with this instance
 * passed in three times.
 */
public class Audio331473 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // BEGIN Parent Management
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static boolean enabledByDefault = true;
    /**
     * The checker is static, so every instance of this activity shares it. isParentReachable
     * passes it this activity and a fixed key, and returns its answer unchanged.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker =
            new MivorioActivity.ReachabilityChecker();

    /**
     * @return true if the parent is reachable, false otherwise.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return the class names of this activity's parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, so changing which parents exist
        // needs no code change.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // END Parent Management
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331473_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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

    /**
     * Local broadcasts sent by the services and the playlist manager arrive through this manager.
     * It is set in onCreate, before onStart registers any receiver.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Reset to null in onStop. updatePlayerUi and the STATE_CHANGED handler look the view up again
     * before using it.
     */
    private SeekBar seekBar;
    /**
     * Cached title view. Nulling it in onStop, and again before a new track starts, makes
     * setTrackTitle run findViewById again. It also lets updatePlayerUi treat the title as not yet
     * set.
     */
    private TextView titleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A value of -1 means the theme colour has not been read yet. onCreate then fetches it from
     * AppInfo. It is also passed to AppInfo.getAppName when building the share fallback text.
     */
    int themeColor = -1;
    /**
     * These flags decide which context menu entries are added and whether a selected entry is
     * acted on. With the values they start with, only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Both tints start as the same colour. applyToolbarColors recomputes them from the toolbar
     * theme: active tint for the main controls, a dimmed variant for the shuffle and repeat
     * indicators when those are off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private int toolbarColor;

    /**
     * The playlist currently shown. It is null until a static list is built or a manager broadcast
     * delivers one, and many handlers check for that. It can be swapped for the service's instance
     * in onServiceConnected.
     */
    private Playlist playlist;
    /**
     * onStop cancels this background cache check, if one exists, and drops the reference.
     */
    private PlaylistCacheTask cacheTask;
    private CacheConnectionHelper pendingLoader;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested turns true as soon as
     * bindService is called, so onStart does not issue a second bind while the first connection is
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. After onStop it can
     * still point at the old service, which updatePlayerUi reads on the next start before the
     * reconnect arrives.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in the cache connection callback and cleared in onStop and onServiceDisconnected. It
     * guards both the bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * The blink runnable flips this flag on each tick to alternate the current-time text between
     * visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Decides whether the refresh menu item stays in the options menu. It is set for expandable
     * playlists and carried through the instance state bundle.
     */
    private boolean needRefreshAction;
    /**
     * When set, the first track is played once the adapter or the service connection is ready.
     * onCreate clears it, and each place that consumes it clears it again so that playback starts
     * at most once.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources describe a list that the playlist manager must expand. This
     * selects the load/save/expand path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set while the activity returns its non-configuration instance for a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item. showRefreshAction uses this to decide
     * whether to start the spinner now or defer it through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu starts the
     * spinner and clears the flag; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The last text given to setTrackTitle. It is saved and restored so the title survives
     * recreation. Several handlers compare it with the no_track string to decide whether to
     * overwrite it.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int lastRotation = -1;
    /**
     * The index of the track to play on launch, or -1 for none. It is read from the
     * "AutoPlayTrack" extra only when there is no saved state, so a rotation does not replay it.
     */
    private int autoPlayTrackIndex = -1;
    boolean showingTrackInfo;
    /**
     * This pair holds the ringtone request across asynchronous permission prompts and the system
     * settings screen. The type is 1, 2 or 3, as in the context menu groups, and the item is the
     * track position; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    /**
     * One Toast is reused so that rapid shuffle or repeat taps replace its text rather than
     * queueing several toasts.
     */
    private Toast toast = null;

    // Track info dialog state.
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, restored in
     * onCreate, applied in onPrepareDialog and reset to 0 whenever a fresh lookup result is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being looked up. onPrepareDialog for dialog 3 reads it to start the
     * lookup, so it is saved as a parcelable and restored in onCreate. It is cleared when a result
     * arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URI whose info lookup last failed. isNewStreamUrl compares against it to skip
     * repeating that lookup. It is volatile so that a write from the lookup's error callback is
     * visible to the thread that later reads it.
     */
    volatile String lastBadHtml;

    /**
     * This Handler is created while the activity is constructed, which on Android is the main
     * thread, so runnables posted to it from lookup callbacks run on the UI thread and can touch
     * dialogs.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Must be set here because onStart, which always follows onCreate, registers all three
        // receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio331473_activity_title);

        //===============================
        // Get the audio player controls and play/pause buttons.
        //===============================

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // If the stub exists, the control bar layout is inflated into it. The buttons looked up
        // below are therefore found inside the inflated controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1); // Clear the inflated view's ID
            View view = stub.inflate();
            if (view == null) {
                // Hide the stub if nothing was inflated.
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and wired only if present, so a
        // layout missing any control still works. Every control routes its clicks to onClick,
        // which tells them apart by view id.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        //===============================
        // Set up the playlist adapter and view.
        //===============================

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on the adapter's contents, so data changes do not
        // trigger a relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }

        //===============================
        // Set up the playlist.
        //===============================

        // Set up the retained info.
        boolean showingInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" key, or the values come back as null or false.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A restored pending item means a track info lookup was in progress when the activity
            // was torn down.
            showingInfo = (pendingTrackItem != null);

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The restored title is shown at once, before any service connection, so the bar does
            // not flash the placeholder text.
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent parameters.
        Intent intent = this.getIntent();
        // The auto-play index is taken from the intent only on a fresh launch. On recreation
        // savedState is non-null and the index stays -1.
        if (intent != null && savedState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Make sure the auto-play pending flag is clear
        autoPlayPending = false;

        // When the manager is not already loading, this code decides between the expandable and
        // static paths itself. Otherwise it waits for the manager's broadcast.
        if (!Audio331473_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio331473_track_types,
                    R.array.Audio331473_track_files);

            if (playlistExpandable) {
                // --- Dynamic playlist ---

                needRefreshAction = true;

                // Load the saved playlist, at most a day stale.
                long stalePeriod = 86400000L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When a track info dialog was open
                // or pending, the age limit passed to the manager is 0 instead.
                if (showingTrackInfo || showingInfo) {
                    stalePeriod = 0;
                }
                loadPlaylist(stalePeriod);

            } else {
                // --- Static playlist ---

                // Build the playlist from the track resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id string is the same one expandPlaylist assigns, so a static list and a
                // manager-built list carry the same id.
                builder.id = "Audio331473/playlist_20";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio331473_track_files,
                        R.array.Audio331473_track_titles,
                        R.array.Audio331473_track_descriptions,
                        R.array.Audio331473_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                // Shuffle and repeat modes come from the stored preferences first; see
                // getEffectivePlaylistMode and getEffectiveRepeatMode for the fallbacks.
                resourceBuilder.playlistMode = getEffectivePlaylistMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                // The static list exists now, so the adapter can be attached at once. No manager
                // broadcast will follow on this path.
                refreshAdapter();
            }
        } else {
            // --- Dynamic playlist ---

            if (savedState == null) {
                // On a fresh start while the manager is busy, the flags are computed from
                // resources. On recreation they were already restored from the bundle above.
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio331473_track_types,
                                R.array.Audio331473_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Since we're already loading the play list, show the wait indicator.
            if (Audio331473_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, the spinner is requested. Because the menu does not
                // exist yet, this normally only sets startProgressWhenReady.
                showRefreshAction();
            }
        }

        // Set up audio controls.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is loaded into the content ad layout at creation time. onDelayedAdLoad repeats
        // the same call later.
        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the rotation value of the device.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display screenDisplay = wm.getDefaultDisplay();
        if (screenDisplay != null) {
            // The rotation is stored only when a default display is returned; otherwise
            // lastRotation stays -1.
            lastRotation = screenDisplay.getRotation();
        }

        // Apply the drawable colors
        this.applyToolbarColors(-1);
    }

    /// Applies tint colors to all of our toolbar and tool buttons.
    private void applyToolbarColors(int tintColor) {
        // A value of -1 means "derive from the toolbar theme"; any other value is used directly as
        // the active tint. If the theme attribute resolves to 0, the active tint keeps its
        // previous value.
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = tintColor;
        }
        // The inactive tint starts equal to the active one. It is replaced by a dimmed version
        // only when a toolbar theme exists.
        inactiveTint = activeTint;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);
        }

        // Play, pause, title, times, previous and next get the active tint. The shuffle and repeat
        // indicators start with the inactive tint until updateShuffleIndicator and
        // updateRepeatIndicator recolour them for the current modes.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeTint);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeTint);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeTint);
        }
    }

    /**
     * Invoked with colours taken from the toolbar. A theme colour of -1 leaves the control bar
     * background unchanged, but the tints are always re-applied with the given tint colour.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int tintColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarColors(tintColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Only one audio bind request is outstanding at a time. The PLAYER_TYPE extra of 0 matches
        // the value sent with play intents elsewhere in this class.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start and unregistered in onStop, so the
        // activity only reacts to broadcasts while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This runs before the new service connection completes. With a reference kept from an
        // earlier start it shows that service's state; on a first start, audioService is null and
        // the disabled idle state is shown.
        this.updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to an expandable list, the ad is refreshed and the list is brought up to
        // date from the manager's stored status. An expanded list is expanded again; a saved list
        // is reloaded with the one-day age limit.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331473_PlaylistManager.getStatusFromPrefs(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        super.onPause();
        // The scroll position and the current track are stored on every pause, so
        // restoreListPosition can scroll back on the next adapter refresh.
        this.saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it, so a stop does not start a second write or overwrite an expansion in progress.
        if (playlistExpandable && !Audio331473_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both bind flags so the next onStart binds again. audioService itself is
        // kept until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are cleared so the next start looks them up again, and so that
        // updatePlayerUi treats the title as needing to be set.
        titleView = null;
        seekBar = null;
        // Any running refresh spinner is collapsed and the deferred spinner request is dropped.
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled on destroy, so no later callback posts dialogs for
        // this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present. onCreate therefore restores null
        // otherwise, which also keeps showingInfo false.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // offset restored earlier is not rewritten, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Asks the playlist manager service to expand the resource-described list. It first places an
     * empty shell playlist with the fixed id and the current modes in the manager's static slot,
     * then starts the EXPAND action with the resource array ids and the file name. The result
     * comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent urlIntent = new Intent(
                "com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio331473_PlaylistManager.class
        );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio331473/playlist_20";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.playlistMode = getEffectivePlaylistMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        // The shell is published before startService so that the manager finds it already in place
        // when it handles the intent.
        Audio331473_PlaylistManager.setLoadedPlaylist(builder.build());

        urlIntent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331473_track_files);
        urlIntent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331473_track_titles);
        urlIntent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331473_track_descriptions);
        urlIntent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331473_track_types);
        urlIntent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                "Audio331473_playlist.json");

        // The manager is asked to save the expanded list to the named file, so the onStop save is
        // skipped while that is in progress.
        urlIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(urlIntent);

        // The spinner runs until the PLAYLIST_EXPANDED handler, or an ERROR_EXPANDING status,
        // hides it.
        showRefreshAction();
    }

    /**
     * Without a RecyclerView there is nothing to refresh. In that case the auto-play rules below
     * are not applied either.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and then only has its playlist swapped, which keeps it, and
        // the list's scroll state, across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio331473));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll index is restored after each adapter change. That index is written in
        // onPause and before a manual refresh.
        this.restoreListPosition();

        // Auto-play needs both a playlist and a bound service. If either is missing, the index and
        // pending flag stay set for onServiceConnected to use.
        if (playlist != null && audioService != null) {
            // Play the requested track.
            if (autoPlayTrackIndex >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. For example, with index 3 requested and the service paused on this
                // same list, nothing plays, and the index is still cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    this.playTrackAt(autoPlayTrackIndex);
                }
                // The index is cleared whether or not a track started, so the request is honoured
                // at most once.
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else {
                if (!autoPlayPending) {
                    // Nothing to auto-play.
                    return;
                }
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    this.playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
    }

    /**
     * Makes the tapped track current, hands the whole playlist to the service, and starts the
     * service's play action with the index. The item is looked up through the adapter, so nothing
     * is sent when the adapter has no item there or no service is bound. The local index is still
     * updated in that case.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            this.audioService.setPlaylist(playlist);
            // The start index is reset and auto-play is turned off, so the service plays only the
            // index given in the intent.
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            // Start the player service with the selected track.
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next update set the title again for the new
            // track.
            titleView = null;
            // If the service is not bound, the same play intent is also used to bind, and the UI
            // is refreshed when onServiceConnected runs. Otherwise it is refreshed immediately.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }
    }

    /**
     * Modes are kept in a named preferences file rather than the per-activity one, so
     * getStoredRepeatMode and getStoredPlaylistMode read back what setRepeatMode and
     * setPlaylistMode write here.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * icon and the stored preference. The toast is shown only for non-empty text, which is why the
     * menu path passes null and the button path passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        this.updateRepeatIndicator(repeat);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit writes synchronously, so a following getEffectiveRepeatMode reads the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when switching to shuffle. The
     * service's playlist gets the same mode.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // The service's list is reshuffled only when there is no local list or hasSameOrder
            // reports the two orders differ, so a list already matching the freshly shuffled local
            // one is not shuffled a second time.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);

        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The stored preference takes priority. Because getStoredRepeatMode falls back to OFF whenever
     * the preferences object exists, the playlist and service fallbacks apply only when that
     * object is null. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeat = this.getStoredRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same priority as getEffectiveRepeatMode: stored preference, then the local playlist, then
     * the service, then SEQUENTIAL. The stored read already defaults to SEQUENTIAL, so the later
     * steps matter only without a preferences object.
     */
    private Playlist.PlaylistMode getEffectivePlaylistMode() {
        Playlist.PlaylistMode playlistMode = this.getStoredPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeat = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeat;
    }

    private Playlist.PlaylistMode getStoredPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Reads the list index from the activity's own preferences file, which Android names after the
     * activity class, and scrolls there. An index of 0 is used when nothing was saved.
     */
    private void restoreListPosition() {
        final String KEY_INDEX = "listIndex";

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore the index
            int index = prefs.getInt(KEY_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. With a playlist it
     * also stores the player state name and the current track index in the same file, in one
     * commit.
     */
    private void saveListPosition() {
        final String KEY_INDEX = "listIndex";
        final String KEY_PLAYER_STATE = "playerState";
        final String KEY_TRACK_INDEX = "currentTrack";

        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_INDEX, index);
                if (playlist != null) {
                    String stateName = playlist.playerState.name();
                    editor.putString(KEY_PLAYER_STATE, stateName);
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt(KEY_TRACK_INDEX, trackIndex);
                }
                editor.commit();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Menu methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then either pins the share action or removes it, and keeps the
        // refresh action only when needRefreshAction is set. A spinner requested before the menu
        // existed is started here.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The parent's three-argument overload finishes the menu and supplies the return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Before each display, the radio item that matches the current mode is checked in each
     * submenu. Any playlist mode other than SEQUENTIAL checks "shuffle on". Any repeat mode not
     * listed in the switch checks "repeat off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode playlistMode = getEffectivePlaylistMode();
                int submenuItemId = (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(submenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                int submenuItemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK: submenuItemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: submenuItemId = R.id.repeat_mode_all; break;
                }
                item = submenu.findItem(submenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false fall through to super.onOptionsItemSelected. This
        // includes both shuffle entries, and the repeat entries when no playlist exists.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true; break;
            case R.id.share:
                // Share text is built from the service when it has a track: the now-playing text,
                // unless it is empty or the no-track placeholder, formatted into listening_to,
                // followed by the item URI when the item is remote. Otherwise the local current
                // item is used through buildListeningToText.
                String listeningToText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playingItem = playlist.getCurrentItem();
                    listeningToText = buildListeningToText(playingItem);
                }

                // Add fallback text
                if (listeningToText.length() == 0) {
                    // When no text could be built, the app name formatted into listening_to is
                    // shared instead.
                    listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true; break;
            // The scroll position is saved first, so that restoreListPosition in refreshAdapter
            // returns to it once the expanded list arrives.
            case R.id.refresh:
                this.saveListPosition();

                // Start the playlist manager to expand the list.
                this.expandPlaylist();

                handled = true; break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent2 = new Intent(action, null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    /**
     * True whenever the service holds a playlist that isSameAs the local one, whether that list is
     * playing, paused or stopped. It is false with no service or no local list.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean current = false;
        if (audioService != null && playlist != null) {
            current = playlist.isSameAs(audioService.getPlaylist());
        }
        return current;
    }


    /**
     * Builds a context menu for one row. The group id encodes the action and the item id carries
     * the row position, which onContextItemSelected decodes. An invalid position or a missing
     * playlist yields an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Set the context menu title to the track, or to a generic item title if no track is loaded.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track info entry (group 6) is offered only when a playlist item exists at that
            // position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio; see isVoiceCapable.
        if (ringtoneAllowed && isVoiceCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        addTrackActions(menu, position, item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position supplied when the entry was added, so every case below
        // uses it as a playlist index.
        int id = item.getItemId();

        // Only process events with valid identifiers.
        if (id == View.NO_ID) {
            return super.onContextItemSelected(item);
        }

        boolean isServiceStarted;

        int groupId = item.getGroupId();
        switch (groupId) {
            //---------------------------------------------------------------------------------------------
            case 6: // track info
                // The pending item is set before showDialog(3), because onPrepareDialog for that
                // dialog reads it to choose and start the lookup.
                AudioItem trackItem = (playlist != null) ? playlist.getItem(id) : null;
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    this.showDialog(3);
                }
                break;
            //---------------------------------------------------------------------------------------------
            case 4: // share
                if (shareAllowed) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem playingItem = playlist.getItem(id);
                        if (playingItem != null) {
                            String listeningToText = buildListeningToText(playingItem);

                            // Add fallback text
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            //---------------------------------------------------------------------------------------------
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Ringtone-type actions need two grants. When system settings can already be
                    // written, the flow goes straight to the storage permission step. Otherwise it
                    // goes through the settings screen first, and onActivityResult resumes it with
                    // the stored request.
                    if (canWriteSettings()) {
                        requestWritePermission(1, id);
                    } else {
                        requestSettingsPermission(1, id);
                    }
                }
                break;
            //---------------------------------------------------------------------------------------------

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, id);
                    } else {
                        requestSettingsPermission(2, id);
                    }
                }
                break;
            //---------------------------------------------------------------------------------------------
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, id);
                    } else {
                        requestSettingsPermission(3, id);
                    }
                }
                break;
            //---------------------------------------------------------------------------------------------
            case 14: // stream
            // Groups 14 and 15 both play the row directly, through the same path as a plain row
            // tap.
            case 15:
                playTrackAt(id);

                break;
            //---------------------------------------------------------------------------------------------
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            //---------------------------------------------------------------------------------------------
            case 11: // play
                if (playlist != null) {
                    AudioItem trackItem2 = playlist.getItem(id);
                    // Downloadable, non-live items only. The cache service downloads the file and
                    // then fires the play PendingIntent built here to start that track.
                    if (trackItem2 != null && trackItem2.isDownloadable() && !trackItem2.type.isLiveStream()) {
                        // Request the download (or play if already downloaded).
                        int downloadKey = RequestCodes.next();
                        Playlist servicePlaylist = playlist;
                        String trackTitle = trackItem2.title;

                        // Prepare the track play action intent.
                        Intent trackAction = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null, this, AudioService.class);
                        trackAction.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", id);
                        trackAction.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            trackAction.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        trackAction.putExtra(
                                "com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio331473_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackAction.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", trackTitle);
                        }
                        // A PendingIntent that reloads the playlist file is passed along, so the
                        // player can rebuild the list when it is started from the download.
                        Intent loadIntent = Audio331473_PlaylistManager.createLoadIntent(this, "Audio331473_playlist.json");

                        PendingIntent intent2 = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        trackAction.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", intent2);

                        PendingIntent playIntent = PendingIntent.getService(this, downloadKey, trackAction, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        trackItem2.uri,
                                        false,
                                        true,
                                        playIntent);
                            } else {
                                // Fall back to starting the service
                                Intent download = new Intent(
                                        "com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", trackItem2.uri);
                                download.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", playIntent);
                                startService(download);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            //---------------------------------------------------------------------------------------------
            case 12: // download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // A plain download, with no autoplay. The unbound fallback sends
                            // AUTOPLAY false and no play intent.
                            audioCacheService.download(item2.uri);
                        } else {
                            Intent download = new Intent(
                                    "com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", item2.uri);
                            download.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            //---------------------------------------------------------------------------------------------
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current item of the playlist the
                    // service holds. On any other row they do nothing.
                    isServiceStarted = playlist.isSameAs(audioService.getPlaylist()) ? playlist.isCurrentIndex(id) : false;
                    if (isServiceStarted) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        String action = audioService.getPauseAction();
                        Intent intent1 = new Intent(action, null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
                break;
            //---------------------------------------------------------------------------------------------
            case 17: // stop
                if (audioService != null && playlist != null) {
                    isServiceStarted = playlist.isSameAs(audioService.getPlaylist()) ? playlist.isCurrentIndex(id) : false;
                    if (isServiceStarted) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);

                        String action = audioService.getStopAction();
                        Intent intent1 = new Intent(action, null, this, audioService.getClass());
                        startService(intent1);
                    }
                }
                break;
            //---------------------------------------------------------------------------------------------
            case 18: // unmark
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    // Unmarking resets the stored playback progress to 0. For the track the
                    // service is on, it also seeks to 0. The rows are redrawn only if something
                    // was reset.
                    isServiceStarted = playlist.isSameAs(audioService.getPlaylist()) ? playlist.isCurrentIndex(id) : false;
                    if (isServiceStarted) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(id), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(id), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, either directly through the bound cache service
            // or with a DELETE intent.
            case 19: // delete
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.uri);
                        } else {
                            Intent download = new Intent(
                                    "com.mivorio.dev704580.app802972.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", item2.uri);
                            startService(download);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to super. Every handled group returns true, even when its
                // guard skipped the action.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request, then checks external storage write permission. If it is missing, it
     * either explains first or asks directly, using permissionID as the request code so that
     * onRequestPermissionsResult can map 1, 2 and 3 to a ringtone type. If already granted, it
     * applies the sound at once and clears the pending pair.
     */
    private void requestWritePermission(int permissionID, int itemIndex) {
        pendingRequestType = permissionID;
        pendingRequestItem = itemIndex;

        if (ContextCompat.checkSelfPermission(Audio331473.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                this.showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user accepted the explanation, request the permission.
                                        ActivityCompat.requestPermissions(
                                                Audio331473.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining the explanation clears the pending request, so
                                        // a later result or settings return does not act on it.
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionID);
            }
        } else {
            // Permission has already been granted.
            switch (permissionID) {
                // Types 1, 2 and 3 map to the ringtone, notification and alarm slots, the same
                // mapping used in onRequestPermissionsResult.
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }

    }

    /**
     * Displays a dialog box that asks the user to confirm an action.
     *
     * @param message                 The message text.
     * @param positiveOnClickListener Listener for the dialog's buttons.
     * @param cancelListener          Listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener positiveOnClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument. Cancel,
        // back press or touching outside reaches the separate cancel listener.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveOnClickListener)
                .setNegativeButton(android.R.string.cancel, positiveOnClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code selects the sound type, and the stored pendingRequestItem selects the
        // track. An empty or denied result does nothing. The pending pair is cleared after every
        // result, including codes passed on to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Asks the user to allow writing system settings before the storage step. Confirming opens the
     * system screen for this package with request code 50, and onActivityResult resumes from
     * there. Declining or cancelling clears the pending request.
     */
    private void requestSettingsPermission(int permissionID, int itemIndex) {
        pendingRequestType = permissionID;
        pendingRequestItem = itemIndex;
        this.showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                (DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime check, so writing system settings counts as allowed. From
     * 23 on, the answer comes from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean can_write = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can_write = Settings.System.canWrite(this);
        }
        return can_write;
    }

    /**
     * Called from the stream lookup callback. It clears the task and pending item first, then
     * posts to the UI thread: close the progress dialog, fill the fields, reset the scroll and
     * show the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Null URIs and the URI of the last failed lookup count as not new. Such streams skip the
     * network and show the dialog built from the item alone.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /// Fills the track info fields from the item and its stream statistics.
    private void applyTrackInfo(AudioItem item, StreamInfo info) {
        // With real stream statistics, the title gains the current song after a blank line, and
        // the statistics block lists status, listeners, peak, maximum and bitrate on separate
        // lines. For example, title "Radio" and song "Tune" give "Radio", an empty line, then
        // "Tune". Otherwise only the item title is used and the block is empty.
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked, so bindInfoRow hides those rows for streams and
        // unreadable tracks.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialogs shown with showDialog are created once and cached until removeDialog. Dialog 2
        // is therefore inflated once, and its text is filled in onPrepareDialog on every show.
        // Closing it by OK or cancel clears showingTrackInfo.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
                break;
            // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the lookup and
            // removes the dialog, so the next request creates a fresh one.
            case 3: {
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
                            pendingTrackItem = null;
                            removeDialog(3);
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

    /// Shows or hides one heading/line/text row of the track info dialog.
    /// Returns the text view if the row is shown with text.
    private TextView bindInfoRow(int headingId, int lineId, int textId, String text) {
        // Shows the heading, divider and text together when the text is non-empty; null or empty
        // hides all three. The text view is returned only when shown, which lets the caller act on
        // the description row.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            }
            return textView;
        }
        if (heading != null) {
            heading.setVisibility(View.GONE);
        }
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, the stored fields are copied into the views each time it is shown, so the
        // same cached dialog can present different tracks. An empty title shows the
        // track_has_no_title text.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                bindInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                TextView descriptionText = bindInfoRow(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription);
                if (descriptionText != null) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is applied in a posted runnable, after the new text has been
                        // laid out. It is applied only when the description row is visible.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3, the lookup is chosen by item type: live streams use StreamInfoTask
            // unless the URI last failed, assets use AssetInfoTask, and anything else uses
            // LocalInfoTask. With no pending item, the progress dialog is simply removed.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStreamUrl(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onError(String uri, int code) {
                                // A failed lookup marks this stream URI as bad, so later
                                // requests for it skip the network.
                                lastBadHtml = item.uri;
                            }

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = streamTask;
                        // The method returns after starting the task; showTrackInfo replaces the
                        // progress dialog when a result arrives.
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (info != null) {
                            // An empty or missing tag title falls back to the playlist title.
                            // Album, artist and year are copied as they are, including null
                            // values, which bindInfoRow treats as hidden rows.
                            trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                        } else {
                            // An unreadable track shows its own title and description.
                            applyTrackInfo(item, null);
                        }
                        // These are set after both branches, so even a null result shows no
                        // statistics and shows the item's own description.
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the folder joined to the URI when a folder is set. For
                        // example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3"; an empty
                        // folder gives "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    applyTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                LocalInfoTask remoteTask = new LocalInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when no item is pending. The progress dialog is dismissed on the next loop
            // pass rather than during its own prepare step.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Code 50 is the write-settings screen opened by requestSettingsPermission. If writing
            // is now allowed and a request is stored, the flow resumes at the storage permission
            // step. Otherwise the request is dropped.
            case 50:
                if (canWriteSettings()) {
                    // User took action to allow writing, now call the method that did the write.
                    if (pendingRequestType != -1 && pendingRequestItem != -1) {
                        requestWritePermission(pendingRequestType, pendingRequestItem);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ringtone
    ///////////////////////////////////////////////////////////////////////////

    private boolean isVoiceCapable() {
        // Devices whose phone type is PHONE_TYPE_NONE count as not voice capable. A missing
        // TelephonyManager counts as capable.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and for the ringtone slot a voice-capable device. Each failure shows a toast and
     * returns. On success, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!Audio331473.isExternalStorageMounted()) {
            Toast.makeText(this,
                    this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = this.getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the text to use for the "listening to" text in the indicator and the result string
     * for share actions.
     *
     * @param item The item to create the text for.
     * @return the full text from the audio item.
     */
    private String buildListeningToText(AudioItem item) {
        // Builds the title, then a parenthesised list of whichever of artist, album and genre are
        // non-empty, then the URI for remote items. For example, title "Song", artist "Ann", no
        // album and genre "Jazz" give "Song (Ann, Jazz)". Without a title, the URI alone is used.
        // The result is always wrapped in the listening_to format.
        String listeningToText = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            listeningToText = item.title;

            // Append the artist, album, and genre if available
            String artist = item.artist;
            String album = item.album;
            String genre = item.genre;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasGenre = (genre != null && genre.length() > 0);
            if (hasArtist || hasAlbum || hasGenre) {
                listeningToText += " (";
                if (hasArtist) {
                    listeningToText += artist;
                    if (hasAlbum) {
                        listeningToText += ", " + album;
                    }
                    if (hasGenre) {
                        listeningToText += ", " + genre;
                    }
                } else if (hasAlbum) {
                    listeningToText += album;
                    if (hasGenre) {
                        listeningToText += ", " + genre;
                    }
                } else {
                    if (hasGenre) {
                        listeningToText += genre;
                    }
                }

                listeningToText += ")";
            }

            // Append the track URL if needed
            String url = item.uri;
            if (item.isRemote()) {
                listeningToText += ((listeningToText.length() > 0) ? " " : "") + url;
            }
        } else {
            String url = item != null ? item.uri : null;
            if (item != null && url != null && url.length() > 0) {
                listeningToText = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningToText);
    }


    ///////////////////////////////////////////////////////////////////////////
    // Service Methods and Classes
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the local playlist to the service and plays its current index. With no local
        // playlist, index 0 is sent.
        if (id == R.id.play) {    // play
            if (audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.startIndex = 0;

                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", playIndex);
                intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) { // pause
            if (audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) { // stop
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
        } else if (id == R.id.prev) {  // skip-previous
            // If the service holds this playlist, previous and next are sent to the service.
            // Otherwise only the local current index moves, and the rows are redrawn to show the
            // new current track.
            if (this.isCurrentPlaylistPlaying()) {
                    String action = audioService.getPreviousAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                playlist.previous();

                // Refresh the adapter to update the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {  // skip-next
            if (this.isCurrentPlaylistPlaying()) {
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Refresh the adapter to update the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {  // shuffle/unshuffle
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
            // switches back to SEQUENTIAL.
            Playlist.PlaylistMode mode = getEffectivePlaylistMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {    // repeat (one, all, off)
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode mode = getEffectiveRepeatMode();
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered in startProgressWhenReady,
     * and onCreateOptionsMenu expands the item once it is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is enabled only when a service holds this playlist. The bar's range comes from
     * the service duration, and the current time from its position; -1 from either is shown as
     * 0:00. While playing, the position refresh is posted for one second later.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set only if needed
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. User drags seek the service only when it
                // holds this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // In the idle state the bar is disabled at 0, the play button and 0:00 times are
                // shown, the placeholder title is set, and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(getString(R.string.no_track));
                this.startBlink();

                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the named playlist file, passing the age limit. The manager answers
     * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent loadUrlIntent = new Intent(
                "com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.action.LOAD",
                null,
                this,
                Audio331473_PlaylistManager.class
        );
        loadUrlIntent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                "Audio331473_playlist.json");

        loadUrlIntent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadUrlIntent);
    }

    private void savePlaylist() {
        Intent loadIntent = new Intent(
                "com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.action.SAVE",
                null,
                this,
                Audio331473_PlaylistManager.class
        );
        loadIntent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                "Audio331473_playlist.json");

        // The list to save is passed through the manager's static slot, set just before the SAVE
        // intent is sent.
        Audio331473_PlaylistManager.setLoadedPlaylist(playlist);
        startService(loadIntent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playback is on and the service holds this playlist;
        // otherwise the play button shows. Exactly one of the two is visible whenever both exist.
        boolean usePlay = isPlaying && this.isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            // SEQUENTIAL and any unlisted mode reset the icon and use the inactive tint. SHUFFLE
            // keeps the current icon and uses the active tint.
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            // OFF uses the plain repeat icon with the inactive tint, ONE_TRACK the single-repeat
            // icon, and ALL_TRACKS the plain icon. Both active modes end with the active tint.
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(final String text) {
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

    private void setTotalTime(final String time){
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(final String time){
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(final String title){
        // statusText is recorded even when the view is missing, so onSaveInstanceState still saves
        // the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void startBlink() {
        // Stops the blink timer and leaves the current-time text visible. It is called when
        // playback stops, prepares or plays. Paused states start the timer instead.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /// Returns true if the cached file with the given name exists.
    private boolean cacheFileExists(String fileName) {
        // Returns false for a missing cache service or an empty name; otherwise it asks the cache
        // service for the file path and checks that the file exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /// Points the service at the given playlist, keeping the service's current track if possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded list to the service. If the service holds a different list that is
        // not the same as the new one, the method returns without changing anything. Otherwise the
        // service's current item is found in the new list, first by item and then by URI, and made
        // current, so playback keeps its place across a reload.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when it still points at the item the service
                    // reports as current. Otherwise the item is searched for, and -1 is left when
                    // it is missing, in which case the new list's index is unchanged.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service is pointed at
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Each timer tick toggles the current-time text between visible and invisible while playback
     * is paused. startBlink stops it and restores visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable(){
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                       if (blinkVisible) {
                            timeCurrentView.setVisibility(TextView.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(TextView.INVISIBLE);
                        }
                        blinkVisible = ! blinkVisible;
                    }
                }
            }
    );

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. A null result leaves
            // audioService null, and the checks below skip the playlist work.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null
                    && Audio331473.this.isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // If the service is paused on this playlist when the connection arrives, the time
                // text starts blinking at once.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // An empty service gets the local list. If the service already holds the same
                // list, the local field and the adapter switch to the service's instance, so both
                // share one object, index and state.
                if (serviceList == null || serviceList.size() == 0) {
                    // There is no playlist loaded in the service.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Auto-play requests deferred until the service existed are served here: a
                // specific index first, otherwise track 0 when autoPlayPending is set.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Set up the repeat and shuffle indicators.
            updateShuffleIndicator(getEffectivePlaylistMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at its current file first, and this activity's cache
            // file is merged into it afterwards.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio331473_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clears the pending loader together with the bound flag when the cache service goes
            // away.
            pendingLoader = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service reports playing, and stops once it is not
     * playing, the service is gone, or the seek bar was cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcast receiver
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Service broadcasts are ignored unless the service holds this activity's playlist, so
            // another screen's playback does not change these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                String stateText   = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                int playerTypeText = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);

                // The state name must match a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // On stop the bar and time reset, the play button shows and blinking ends. A
                    // real title is blanked, while the no-track placeholder is left as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button is already shown and the title takes
                        // the service's now-playing text.
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing does a full UI refresh, which also starts the once-per-second
                        // position updates.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // Update current-playing indicators on the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. If the service is stopped and a real title is
                // showing, the title is blanked instead of showing the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text. A missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //==================================================================================================================
    // BEGIN Playlist Manager Receiver
    //==================================================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A loaded list replaces the local one, keeps the stored modes, syncs the service,
            // refreshes the list and indicators, and is saved back. currentPlaylist is computed
            // before the replacement, so it compares the service with the old list; a service
            // holding no list counts as current.
            if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    currentPlaylist = (servicePlaylist == null) ? true : servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                Playlist.PlaylistMode mode = getEffectivePlaylistMode();

                Playlist loadedPlaylist = Audio331473_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = mode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIndicator(getEffectivePlaylistMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    savePlaylist();

                    // currentPlaylist can only be true when audioService was non-null at the top,
                    // so the service is set here only in that case.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (Audio331473.this.isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, but without saving, because the expand request
                // asked the manager to save. The spinner is hidden even when no list was
                // delivered.
                boolean currentPlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    currentPlaylist = (servicePlaylist == null) ? true : servicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeat = getEffectiveRepeatMode();
                Playlist.PlaylistMode mode = getEffectivePlaylistMode();
                Playlist loadedPlaylist = Audio331473_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.playlistMode = mode;

                    // Update the player's list with the expanded playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update the shuffle and repeat indicators.
                    updateShuffleIndicator(getEffectivePlaylistMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();

            } else if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant. Only ERROR_EXPANDING has a
                // visible effect: it stops the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    //==================================================================================================================
    // END Playlist Manager Receiver
    //==================================================================================================================

    //==================================================================================================================
    // BEGIN Playlist Cache Task
    //==================================================================================================================

    /**
     * A background task that updates the cache status of the playlist entries.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The task reads and updates all state through this activity reference, from a background
         * thread.
         */
        Audio331473 activity;

        /**
         * Walks every playlist track that the cache service tracks and reconciles its cache record
         * with the files and with playback. It returns Boolean.FALSE when there is no list or
         * cache service, otherwise whether any record changed. The loop checks for cancellation
         * before each track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService dcs = activity.audioCacheService;
                }
                return Boolean.FALSE;
            }
            boolean result = false;
            boolean limitCacheToWifi = CacheSettings.isLimitCacheToWifi();
            boolean autoDownload = CacheSettings.isAutoDownload();
            if (activity.audioService != null) {
                boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service holds another playlist, tracks are compared with
                // AudioItem.empty() instead of the service's current item.
                AudioItem serviceItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistTrackCount = activity.playlist.size();
                for (int i = 0; i < playlistTrackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioTrack = activity.playlist.getItem(i);
                    if (audioTrack != null) {
                        String itemUri = audioTrack.uri;
                        boolean currentTrack = audioTrack.matches(serviceItem);
                        if (activity.audioCacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                            // A record marked downloaded whose file check fails is marked not
                            // downloaded. A record in the DOWNLOADED state without the flag is
                            // either flagged or reset to NONE, depending on the same file check.
                            if (cacheItem.downloaded) {
                                boolean fileExists = limitCacheToWifi && activity.cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = limitCacheToWifi && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued downloadable non-live tracks are
                            // downloaded. PLAYING and STREAMING records of any track other than
                            // the current one are reset to STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioTrack.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // Update the state if not the currently playing item.
                                if (!currentPlaylist || !currentTrack) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // Update the cache state with the current playback state.
                        if (currentPlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service, only the downloaded-file reconciliation runs;
                // playback states are left alone.
                int playlistTrackCount = activity.playlist.size();
                for (int i = 0; i < playlistTrackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioTrack = activity.playlist.getItem(i);
                    if (audioTrack != null) {
                        String itemUri = audioTrack.uri;
                        if (activity.audioCacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = limitCacheToWifi && activity.cacheFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(itemUri, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = limitCacheToWifi && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        // result: whether any of the entries changed state.
        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && (boolean) result) {
                if (activity.recyclerView == null) {
                    return;
                }
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //==================================================================================================================
    // END Playlist Cache Task
    //==================================================================================================================
}
