/*
 * Runs a playlist screen: it builds or loads a track list, shows it in a RecyclerView, and drives
 * a bound AudioService for playback while a bound AudioCacheService tracks downloaded copies.
 * Commands go out as intents to the player, cache, playlist-manager and ringtone services. Results
 * come back through the two ServiceConnection callbacks and three local broadcast receivers, all
 * on the main thread, which update the shared playlist, audioService and cached view fields.
 * onStart binds the services and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters, so audioService is null until the player connection arrives. Shuffle and repeat
 * modes persist in a private preferences file, the list position in the activity's own
 * preferences, and track-info dialog state in the saved instance bundle.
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

import java.io.File;
import java.io.IOException;

public class Audio331479 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verbose = true;
    /**
     * One checker is shared by all instances of this screen; isParentReachable hands it this
     * activity and a fixed key.
     */
    private static MivorioActivity.ReachabilityChecker activityHelper = new MivorioActivity.ReachabilityChecker();
    /**
     * Records a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can replay it; it survives recreation through the saved bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable; when false the item is removed as the menu is built.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. True routes the
     * playlist through the manager service (load or expand in onCreate, save in onStop, reload in
     * onRestart); false builds it in onCreate straight from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and cleared in onStop, in the same pass that unbinds the cache service the task
     * reads.
     */
    private Audio331479.CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * True from cacheConnection's onServiceConnected until onStop or a disconnect; it decides
     * whether onStart binds and whether onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * The list the adapter shows. It may be replaced by the player's own instance when the player
     * connects, or by the manager's result after a load or expansion, so code reads the field each
     * time rather than keeping a copy.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the player binder in onServiceConnected and nulled in onDestroy; a null value means
     * no player is reachable and it is checked before use.
     */
    private AudioService audioService;
    private BlinkTimer blinker;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheConnectionHelper pendingPlaylistTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means not yet read; onCreate replaces it with AppInfo's accent colour, which is later
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor;
    private PlayerType playerType;
    protected LinearLayoutManager layoutManager;
    private Toast toast;
    private int activeTint;
    private int inactiveTint;
    /**
     * True between the player's onServiceConnected and onStop or a disconnect. bindRequested keeps
     * onStart from calling bindService again while a bind is still pending; onStop clears both
     * together.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Context-menu feature flags fixed in the constructor. Each one gates both adding its entry in
     * onCreateContextMenu and acting on that entry in onContextItemSelected.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Read in onCreateOptionsMenu: true keeps the share item as an always-shown action with its
     * icon, false removes it.
     */
    private boolean showShareAction;
    /**
     * Visibility the next blink tick gives the current-time view; it flips after every tick.
     */
    private boolean                   blinkVisible;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing and saved in the
     * bundle. Comparing it with the no-track string decides whether a new title may overwrite what
     * is shown.
     */
    private           String          statusText;
    //track information
    private           View            trackInfoView;
    /**
     * Track-info dialog state. showTrackInfo fills these fields, onPrepareDialog reads them, and
     * onSaveInstanceState writes them so a recreated activity can rebuild the dialog's text and
     * scroll position.
     */
    boolean                 showingTrackInfo;
    String                  trackInfoTitle;
    String                  trackInfoAlbum;
    String                  trackInfoArtist;
    String                  trackInfoYear;
    String                  trackInfoShoutcast;
    String                  trackInfoDescription;
    /**
     * Address of the last live stream whose info lookup failed with code -1 or -3; a matching
     * address makes onPrepareDialog show empty info without starting a lookup. Volatile, so a
     * write from the lookup listener is seen by the main thread that reads it.
     */
    volatile String         lastBadHtml;
    /**
     * Vertical scroll of the dialog's description, captured in onSaveInstanceState, reapplied
     * after layout in onPrepareDialog, and reset to 0 for each newly fetched track.
     */
    int                     trackInfoScrollY;
    /**
     * Item whose info is being fetched. Lookup listeners compare it by identity with the item they
     * were started for and drop the result once it has been cleared or replaced. Saved as a
     * parcelable, so onCreate knows a lookup was running.
     */
    AudioItem               pendingItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask           pendingTask;
    private       Runnable                progressRunnable;
    /**
     * Request to start from track 0 once both a playlist and the player are ready. The player
     * connection and refreshPlaylistAdapter clear it after honouring it, and onCreate sets it
     * false.
     */
    private       boolean                 pendingAutoPlay;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the framework asks to retain a non-configuration instance and reset in onPause.
     */
    private       boolean                 retainingInstance;
    /**
     * Last toolbar swatch colour, used as the music controls' background.
     */
    private       int                     swatchColor;
    /**
     * Menu group id and track index of a sound action that waits on a permission, or -1 for none.
     * They carry the request across the system settings screen or the permission prompt to
     * onActivityResult or onRequestPermissionsResult.
     */
    private       int                     pendingPermissionCode;
    private       int                     pendingPermissionArg;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity, the main
     * thread on Android; showTrackInfo and the failure paths post dialog and toast work through
     * it.
     */
    private final Handler                 mainHandler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private       int                     displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of the
     * player connection and refreshPlaylistAdapter runs with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private       int                     autoPlayTrackIndex;

    /**
     * Receives the player service. On connect it refreshes the controls, then reconciles
     * playlists: the service keeps its list if it plays a different one, takes ours if it has
     * none, and shares one object with us if both are the same list. Last, it honours any pending
     * auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bound to the player service, get its instance from the binder
            ServiceBinder processDataServiceBinder = (ServiceBinder) service;
            // The service instance comes through the binder's reference; the null checks below
            // allow for audioService being null here.
            audioService = (AudioService) processDataServiceBinder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist hand-off, so the controls first show whatever the service
            // was already doing.
            updatePlayerUi();

            // A paused track from this playlist restarts the current-time blink, so the paused
            // look returns after the activity rebinds.
            if ((audioService != null) && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            //connected to player service - send it the loaded playlist
            if ((playlist != null) && (audioService != null)) {
                Playlist playlistToGive = audioService.getPlaylist();

                // A missing or empty service playlist is replaced by ours, with start index 0 and
                // autoplay switched off, so binding alone does not request playback.
                if ((playlistToGive == null) || (playlistToGive.size() == 0)) {
                    playlistToGive = playlist;
                    audioService.setPlaylist(playlistToGive);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    //use the playlist from the player service
                    if (playlist.isSameAs(playlistToGive)) {
                        playlist = playlistToGive;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A launch-time index wins over pendingAutoPlay. For example, AutoPlayTrack 2
                // plays track 2 and resets the field to -1, so a later reconnect does not replay
                // it.
                if (autoPlayTrackIndex >= 0) {
                    int index = autoPlayTrackIndex;
                    playTrack(index);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                } else {
                    // With no index requested, pendingAutoPlay starts from the first track.
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The indicators follow the saved modes, which getShuffleMode and getRepeatMode read
            // first, so they are right even when the service kept its own playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. Once bound, the sync task and the context-menu download, delete
     * and progress actions call it directly; without it those actions fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to the cache service, get its instance from the binder
            ServiceBinder cacheServiceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
            cacheBound = true;

            //read in the prior state file if there is one
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio331479_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The pending playlist helper is dropped along with the connection.
            pendingPlaylistTask = null;
        }
    };

    /**
     * Sets the defaults that onCreate and onStart refine, and creates the blink and progress
     * runnables, which reach view fields assigned later.
     */
    public Audio331479() {
        accentColor = -1;

        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        // Placeholder tints until applyToolbarTint computes theme colours at the end of onCreate.
        activeTint = 0xdfffffff;
        inactiveTint = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;

        // The three sound-setting entries start disabled and follow ringtoneAllowed; sharing
        // starts enabled and showShareAction follows it.
        ringtoneAllowed = false;
        notificationAllowed = ringtoneAllowed;
        alarmAllowed = ringtoneAllowed;
        shareAllowed = true;
        showShareAction = shareAllowed;
        blinkVisible = false;

        mainHandler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;

        // blinks the current time while paused
        blinker = new BlinkTimer(new Runnable() {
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

        // updates the seek bar once a second while playing
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();

                        // A position of -1 still reaches setProgress, but the label reads 0:00
                        // rather than a formatted -1.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331479_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Wires the controls, restores saved state, then takes one of three playlist paths: load or
     * expand through the manager, build directly from resource arrays, or wait on a manager that
     * is already busy. Binding to the player is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio331479_activity_title);

        // The controls live in a ViewStub that is inflated here; if inflation gives no view, the
        // stub is hidden.
        final ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (audioControlsStub != null) {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id rather than giving it an inflated id, so
            // lookups by the layout's ids still find the controls.
            audioControlsStub.setInflatedId(View.NO_ID);
            View musicControls = audioControlsStub.inflate();

            if (musicControls == null) {
                audioControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisible toggles them on every
        // state change; the other buttons need only their click listener.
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

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check here: the layout must contain R.id.recycler, since later methods call
        // recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once per instance; the -1 set in the constructor marks it as not yet loaded.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean startLoading = false;
        final Intent intent = getIntent();

        // A non-null bundle means recreation; every saved field is read back, with missing strings
        // coming back null and the scroll defaulting to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Reopening with the info dialog showing, or with a lookup that was running, sets
            // startLoading, which lowers the playlist load age limit to 0 below.
            startLoading = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            //see if we should start downloading track info when we start
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                startLoading = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read only on a fresh launch, so recreation, such as after rotation, does not restart the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;


        // A busy manager means a load or expansion started earlier is still running, and its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio331479_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331479_track_types, R.array.Audio331479_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                //load saved playlist
                long adjustedLifespan = (showingTrackInfo || startLoading) ? 0 : 86400000L;
                loadPlaylist(adjustedLifespan);
            } else {
                // A non-expandable playlist is built at once from the four resource arrays, with
                // the saved shuffle and repeat modes and this class as owner.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio331479/playlist_22";
                final Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Audio331479_track_files, R.array.Audio331479_track_titles,
                        R.array.Audio331479_track_descriptions, R.array.Audio331479_track_types);
                tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                playlist = tracksBuilder.build();

                //no need to load or expand - load the list
                refreshPlaylistAdapter();
            }
        } else {
            // Flags are computed here only on a fresh start; after recreation they already came
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331479_track_types, R.array.Audio331479_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress, deferred through
            // startProgressWhenReady if the menu does not exist yet.
            if (Audio331479_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }


        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The default display is read through the window manager only to record its rotation.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTint to derive the tints from the toolbar theme.
        applyToolbarTint(-1);
    }

    /**
     * Sets the colours of the controls. An argument of -1 takes the toolbar theme's text colour;
     * any other value is used as it is. If the theme attribute resolves to 0, the previous
     * activeTint is kept.
     */
    private void applyToolbarTint(int possiblySelectedTint) {
        //set ui colors
        if (possiblySelectedTint == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeTint = possiblySelectedTint;
        }

        // inactiveTint starts equal to activeTint and is dimmed against the toolbar theme when one
        // is set; the shuffle and repeat indicators use it when their mode is off.
        inactiveTint = activeTint;

        final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), activeTint);
        }

        ImageView mediaButton = (ImageView) findViewById(R.id.play);

        if (mediaButton != null) {
            mediaButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        mediaButton = (ImageView) findViewById(R.id.pause);

        if (mediaButton != null) {
            mediaButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeTint);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(activeTint);
        }

        mediaButton = (ImageView) findViewById(R.id.prev);

        if (mediaButton != null) {
            mediaButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        mediaButton = (ImageView) findViewById(R.id.next);

        if (mediaButton != null) {
            mediaButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        mediaButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (mediaButton != null) {
            mediaButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        mediaButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (mediaButton != null) {
            mediaButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(activeTint);
        }
    }

    /**
     * -1 means no swatch colour; the background is then left as it is, while the tint is still
     * recomputed from possiblySelectedColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int possiblySelectedColor) {
        if (color != -1) {
            swatchColor = color;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTint(possiblySelectedColor);
    }

    /**
     * Binds both services and registers the three local receivers. Each is guarded by its field,
     * so a start after a matching stop registers each receiver once.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so a start before the connection arrives does not
        // bind twice.
        if (!serviceBound && !bindRequested) {
            //connect to player service - send it the loaded playlist
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null,
                    this, AudioService.class);
            // The player type extra is always 0 from this screen, as in the play and download
            // intents below.
            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service unless its connection is live.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A null receiver field means not registered; onStop nulls each one after unregistering
        // it.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }


        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the player connects, audioService is null and this shows the idle state: disabled
        // seek bar, 0:00 times and the no-track title.
        updatePlayerUi();
    }

    /**
     * On returning to this screen, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED triggers a fresh expansion, SAVED a reload with a 24-hour age limit; other
     * statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio331479_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                //playlist has been expanded already and saved
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //playlist is saved but not expanded - reload it
                long adjustedLifespan = 86400000L;

                loadPlaylist(adjustedLifespan);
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

        // Saving on each pause keeps the list position, and the playlist's player state and
        // current index, up to date in the activity's preferences.
        saveListState();

        retainingInstance = false;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            //if manager already saved expanded playlist, we don't need to save
            if (!Audio331479_PlaylistManager.isSavingOrExpanding(Audio331479.this)) {
                // Otherwise the manager's current playlist is set to ours and written to the JSON
                // file.
                savePlaylist();
            }
        }

        // cancel(true) requests interruption; the task also checks isCancelled between tracks and
        // skips its result after cancellation.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            //disconnect from player service
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering and nulling each receiver lets onStart register fresh ones next time.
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

        // Clearing the cached title view and seek bar makes the next setTrackTitle and
        // updatePlayerUi look them up again; with trackTitleView null, updatePlayerUi also
        // refreshes the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action; refreshMenuItem itself is kept for the next start.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled before teardown, and pendingItem is cleared, so a late listener
        // result fails its identity check and is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Written only while a lookup runs; onCreate reads its presence as a sign that a lookup
        // should resume.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog only while it shows; otherwise no scroll is
        // saved and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            final View descriptionView = trackInfoView.findViewById(R.id.scrollview);

            if (descriptionView != null) {
                trackInfoScrollY = descriptionView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it to the
     * JSON file; the result arrives as the EXPANDED or ERROR broadcast. The refresh progress shows
     * until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio331479_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio331479/playlist_22";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The manager receives a playlist with no tracks that carries id, kind, modes and owner;
        // the resource array ids below say where the tracks come from.
        Audio331479_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331479_track_files);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331479_track_titles);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331479_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331479_track_types);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331479_playlist.json");
        // Saving after expansion is why the EXPANDED handler, unlike the LOADED one, does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, then restores
     * the list position and settles any pending auto-play. Returns early if the RecyclerView has
     * not been created yet.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio331479));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Every refresh scrolls to the index saved in onPause, or 0 when none was saved.
        restoreListScroll();

        // Pending auto-play is settled here when the playlist arrives after the player connected;
        // the player connection handles the opposite order.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

                // The requested track is played only if the player is idle, or paused on a
                // different playlist, so playback of this same playlist is not broken into. The
                // index is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // Nothing pending: return at once, leaving pendingAutoPlay as it is.
                if (!pendingAutoPlay) {
                    return;
                }

                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }

            // Reached after either branch, so a request is dropped even if the player was busy
            // with this same playlist.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Starts the track at the given position. The local playlist's current index moves first;
     * then, if the adapter yields an item and the player exists, the service gets our playlist and
     * a play intent carrying the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem selectedItem = null;
        // The item is read through the adapter; if it gives null for the position, nothing is sent
        // to the service, though the playlist index has already moved.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }

        if ((selectedItem != null) && (audioService != null)) {
            //update the player's playlist (keeps the playlists in sync)
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updatePlayerUi take the service's now-playing
            // text for the new track.
            trackTitleView = null;

            // With no live connection, the same play intent is used to bind, and the controls
            // update once onServiceConnected runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }


    /**
     * Turns player broadcasts into control updates. Every broadcast is ignored unless the service
     * is playing this screen's playlist, so another screen's playback does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                @SuppressWarnings("unused") int playerTypeOrdinal = intent.getIntExtra(
                        "com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; Enum.valueOf throws on null or on
                // any other name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(currentState);

                switch (state) {
                    // Stopped clears progress and shows the play button; the title is emptied
                    // unless it already shows the no-track text.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        resetBlinker();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing refreshes all controls, which also restarts the once-a-second
                    // progress updates.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        resetBlinker();
                        break;
                    // Paused shows the play button and starts the current-time blink; it does not
                    // reset progress.
                    case Paused:
                        setPlayPauseVisible(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    // Preparing shows the coming title and the pause button, and zeroes the
                    // progress before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayPauseVisible(true);
                        resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }

                //update playlist so it shows the appropriate icon
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only while the seek bar is cached; after onStop
                // they are skipped until updatePlayerUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track string.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    //if stopped, clear the text
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the broadcast carries one.
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }


    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Takes the manager's results. LOADED and EXPANDED adopt the manager's current playlist with
     * the saved modes, NOT_LOADED starts an expansion, and ERROR hides the progress after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Computed before the playlist is replaced: the player follows the new list only if it
            // has no playlist or is playing the old one, so playback of another screen's list is
            // not disturbed.
            boolean keepPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

            if ("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Modes are read before the replacement; the stored preferences decide them, so
                // the loaded list takes the user's saved shuffle and repeat.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();
                final Playlist newPlaylist = Audio331479_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // The player is given the new list first, keeping its current track, and the
                    // adapter is refreshed after.
                    replacePlaylistContents(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back through the manager.
                    savePlaylist();

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // As in the player connection, a paused track from this playlist restarts the
                    // blink.
                    if ((audioService != null) && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, or nothing usable: the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED, without a save, since the expansion intent asked the
                // manager to save afterwards.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getShuffleMode();
                final Playlist newPlaylist = Audio331479_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    replacePlaylistContents(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager has no playlist, so the progress never stays up after
                // this broadcast.
                hideRefreshItem();
            } else if ("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");

                if (errorText != null) {
                    // The status must name a PlaylistStatus constant; Enum.valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure hides the refresh progress; load and save
                            // errors change nothing here.
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reconciles the cache service's per-track records with the playlist and the player on a
     * worker thread. For each tracked track it checks the downloaded flag against the stored file,
     * re-queues downloads in offline mode, and marks playback states. It returns whether any
     * record changed, which makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be set before execute; doInBackground and onPostExecute reach every field through
         * it.
         */
        Audio331479 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            // No playlist or no cache service means nothing to reconcile, and false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per run, so a change during the loop takes effect
                // next run.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean offlineModeEnabled = CacheSettings.isOfflineModeEnabled();

                //loop through the playlist and sync state
                if (null != activity.audioService) {
                    // The player decides which branch runs: with it, playback states are also
                    // corrected; without it, only the download records are checked.
                    final boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands for no current item when the player plays another
                    // list, so no track in this list matches it.
                    final AudioItem current = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Checked before each track, so cancel(true) from onStop ends the loop at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String resourcePath = item.uri;
                            final boolean itemIsPlaying = item.matches(current);

                            //see if the cache service has the resource
                            if (activity.audioCacheService.isTracked(resourcePath)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(resourcePath);

                                //check the internal storage state, even if we're not using it
                                if (cacheItem.downloaded) {
                                    //internal file is not usable, clear the flag
                                    boolean useInternalStorage = cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!useInternalStorage) {
                                        activity.audioCacheService.setDownloaded(resourcePath, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //downloaded but not marked as an internal storage item, fix it
                                    boolean useInternalStorage = cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (useInternalStorage) {
                                        activity.audioCacheService.setDownloaded(resourcePath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(resourcePath, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // In offline mode a queued record is requested again, but only for
                                // downloadable tracks that are not live streams.
                                if (offlineModeEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    //queue it again
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlayingPlaylist || !itemIsPlaying) {
                                        activity.audioCacheService.setStatus(resourcePath, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            //see if anything needs to be corrected
                            if (isPlayingPlaylist && itemIsPlaying) {
                                //update what the item should be
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(resourcePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(resourcePath, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(resourcePath, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, the same downloaded-flag checks run, but queued and
                    // playback states are left as they are.
                    final int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            //see if the cache service has the resource
                            final String resourcePath = item.uri;

                            if (activity.audioCacheService.isTracked(resourcePath)) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(resourcePath);

                                //check the internal storage state, even if we're not using it
                                if (cacheItem.downloaded) {
                                    //internal file is not usable, clear the flag
                                    boolean useInternalStorage = cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!useInternalStorage) {
                                        activity.audioCacheService.setDownloaded(resourcePath, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //downloaded but not marked as an internal storage item, fix it
                                    boolean useInternalStorage = cacheEnabled && (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (useInternalStorage) {
                                        activity.audioCacheService.setDownloaded(resourcePath, true);
                                    } else {
                                        activity.audioCacheService.setStatus(resourcePath, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }


        @Override
        protected void onPostExecute(Object result) {
            // The result is always the Boolean produced by doInBackground.
            final boolean updated = (Boolean) result;

            // A cancelled run does not redraw, as the activity may have stopped.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }


        @Override
        protected void onCancelled() {
        }
    }


    /**
     * Mode preferences live in their own named file, separate from the activity preferences used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the player, the local playlist, the indicator,
     * and the preferences, which getRepeatMode reads first. A non-empty message is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes at once, so a getRepeatMode call right after sees the new value.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the player's playlist, reshuffling each
     * when switching to SHUFFLE, then updates the indicator and stores the mode. Returning to
     * SEQUENTIAL does not reorder either list here.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;

        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }

        if (playerPlaylist != null) {
            playerPlaylist.playlistMode = mode;
            // The player's list is reshuffled only when hasSameOrder reports that it differs from
            // ours, for example not when both are the one shared object shuffled just above.
            boolean isSame = (playlist != null) ? playerPlaylist.hasSameOrder(playlist) : false;

            if ((mode == Playlist.PlaylistMode.SHUFFLE) && !isSame) {
                playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. Since the load uses OFF as its default name, it yields null only
     * when getPrefs does; then the playlist's mode, the service's, or OFF is used in that order.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    /**
     * Same order of precedence as getRepeatMode, with SEQUENTIAL as the last default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = loadSavedShuffleMode();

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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            // The stored text must name a RepeatMode constant; Enum.valueOf throws on any other
            // value.
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.PlaylistMode loadSavedShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            // The stored text must name a PlaylistMode constant; Enum.valueOf throws on any other
            // value.
            mode = Playlist.PlaylistMode.valueOf(
                    sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls to the index saved by saveListState; 0 when none was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example on an empty list, and is stored as 0.
            if (currentListIndex == -1) {
                currentListIndex = 0;
            }

            final SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: keeps or removes share and refresh, and remembers the refresh item
     * so showRefreshItem and hideRefreshItem can expand and collapse it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);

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

            // A progress request made before the menu existed is replayed here, now that
            // refreshMenuItem is set.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem singleItem = menu.findItem(R.id.shuffle_mode);

        if (singleItem != null) {
            SubMenu singleMenu = singleItem.getSubMenu();

            if (singleMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int singleId = (mode == Playlist.PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem sortMethodSingle = singleMenu.findItem(singleId);

                if (sortMethodSingle != null) {
                    sortMethodSingle.setChecked(true);
                }
            }
        }

        singleItem = menu.findItem(R.id.repeat_mode);

        if (singleItem != null) {
            SubMenu singleMenu = singleItem.getSubMenu();

            if (singleMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int singleId;

                switch (mode) {
                    case OFF:
                        singleId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        singleId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        singleId = R.id.repeat_mode_single;
                        break;
                    default:
                        singleId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem sortMethodSingle = singleMenu.findItem(singleId);

                if (sortMethodSingle != null) {
                    sortMethodSingle.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items. handled decides whether super also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This item always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle cases leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists; otherwise handled stays
                // false.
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
            // Builds the share text from the player's track when it has one, else from the local
            // current item, else from the app name. For example, now-playing text Song on a remote
            // track gives the listening_to text for Song, a space, and the track's URI.
            case R.id.share:
                String message = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // An empty title or the no-track string adds nothing, which can leave only the
                    // URI.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = buildShareText(playlist.getCurrentItem());
                }

                // Still empty: the app name becomes the shared subject.
                if (message.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    message = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            // Stop is sent as an intent to the player, like the control buttons.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                handled = true;
                break;
            // Saves the list position first, then rebuilds the playlist through the manager.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the player exists and plays a list that isSameAs this screen's playlist;
     * receivers and controls use it to tell our playback from another screen's.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a valid track position. Each entry uses its group id for the
     * action and its item id for the position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device whose phone type is not NONE.
            if (ringtoneAllowed && isGsmPhone()) {
                menu.add(MENU_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_ID_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            addTrackActions(menu, position, selectedItem);
        }
    }

    /**
     * Group ids of the context entries. The ringtone, notification and alarm ids also serve as
     * permission request codes, which is why onRequestPermissionsResult switches on them.
     */
    static final int MENU_ID_RINGTONE = 1;
    static final int MENU_ID_NOTIFICATION = 2;
    static final int MENU_ID_ALARM = 3;
    private static final int MENU_ID_SHARE = 4;
    private static final int MENU_ID_TRACK_INFO = 6;
    static final int MENU_ID_PLAY_FILE = 11;
    static final int MENU_ID_PLAY_URL = 12;
    static final int MENU_ID_CANCEL = 13;
    static final int MENU_ID_PLAY_TRACK = 14;
    static final int MENU_ID_PLAY_SELECTED = 15;
    static final int MENU_ID_PAUSE_SELECTED = 16;
    static final int MENU_ID_STOP_SELECTED = 17;
    static final int MENU_ID_RESET_SELECTED = 18;
    static final int MENU_ID_DELETE = 19;

    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dispatches a context entry by group id, with the item id as the track index. It returns true
     * for every known group, even when a guard inside skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedAudioIndex = item.getItemId();

        // An item id of -1 carries no track, so the item goes to super.
        if (selectedAudioIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The three sound actions first need write-settings access; without it the user is
            // sent to grant it, and the action resumes in onActivityResult.
            case MENU_ID_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        runStorageAction(MENU_ID_RINGTONE, selectedAudioIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_ID_RINGTONE, selectedAudioIndex);
                    }
                }
                break;
            case MENU_ID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        runStorageAction(MENU_ID_NOTIFICATION, selectedAudioIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_ID_NOTIFICATION, selectedAudioIndex);
                    }
                }
                break;
            case MENU_ID_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        runStorageAction(MENU_ID_ALARM, selectedAudioIndex);
                    } else {
                        requestWriteSettingsPermission(MENU_ID_ALARM, selectedAudioIndex);
                    }
                }
                break;
            // Records the item and opens the progress dialog; onPrepareDialog then starts the
            // lookup for pendingItem.
            case MENU_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedAudioIndex);

                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }

                break;
            }
            // Shares one track's text; a missing playlist or item gives an error toast instead.
            case MENU_ID_SHARE: {
                Intent intent = null;

                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedAudioIndex);

                        if (selectedItem != null) {
                            String message = buildShareText(selectedItem);

                            if (message.length() == 0) {
                                String appName = AppInfo.getAppName(this, accentColor);
                                message = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            }
            // Downloads a track and asks for playback when it is ready. The play request is
            // wrapped in a PendingIntent for the player, together with a PendingIntent that
            // reloads the playlist file, and handed to the cache service.
            case MENU_ID_PLAY_FILE: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedAudioIndex);

                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // A fresh request code per PendingIntent keeps the system from reusing an
                        // earlier one, since extras do not tell PendingIntents apart.
                        int itemCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = item1.title;

                        final Intent serviceIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX",
                                selectedAudioIndex);
                        serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio331479_PlaylistManager.getPrefix());

                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", trackTitle);
                        }

                        final Intent loadIntent = Audio331479_PlaylistManager.createLoadIntent(this,
                                "Audio331479_playlist.json");
                        final PendingIntent pendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                        final PendingIntent serviceBinder = PendingIntent.getService(this,
                                itemCode, serviceIntent, 0);

                        if (serviceBinder != null) {
                            // Bound cache service: call it directly; otherwise the same request is
                            // sent as a DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item1.uri, false, true, serviceBinder);
                            } else {
                                //cache service not bound - hand the request over by intent
                                final Intent cacheIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", serviceBinder);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(Audio331479.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without playing, for downloadable tracks that are not live streams,
            // directly or by intent.
            case MENU_ID_PLAY_URL:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedAudioIndex);

                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri);
                        } else {
                            //cache service not bound - hand the request over by intent
                            final Intent cacheIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case MENU_ID_CANCEL:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item1 = playlist.getItem(selectedAudioIndex);

                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }

                break;
            // Both play entries behave like tapping the row.
            case MENU_ID_PLAY_TRACK: {
                playTrack(selectedAudioIndex);
                break;
            }
            case MENU_ID_PLAY_SELECTED: {
                playTrack(selectedAudioIndex);
                break;
            }
            // Pause and stop act only on the player's current track from this playlist, so the
            // entry for another row does nothing.
            case MENU_ID_PAUSE_SELECTED: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedAudioIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

                break;
            }
            case MENU_ID_STOP_SELECTED: {
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedAudioIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

                break;
            }
            // Resets a track's saved progress. If it is the player's current track, playback also
            // seeks to 0; either way the cache record's progress becomes 0 when the cache is
            // bound.
            case MENU_ID_RESET_SELECTED: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean same = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedAudioIndex);

                    if (same) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(selectedAudioIndex), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(selectedAudioIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        final RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Deletes the cached copy directly or by DELETE intent.
            case MENU_ID_DELETE:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(selectedAudioIndex);

                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item1.uri);
                        } else {
                            //cache service not bound - hand the request over by intent
                            final Intent cacheIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            // Unknown groups go to super, which decides the return value.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Runs a sound action once external storage permission is held; otherwise records it in the
     * pending fields and asks for the permission, with or without a rationale dialog first. The
     * request code is the action id, so the result comes back to onRequestPermissionsResult.
     */
    private void runStorageAction(final int actionId, final int selectedAudioIndex) {
        pendingPermissionCode = actionId;
        pendingPermissionArg = selectedAudioIndex;
        boolean justAllowed = false;

        // Granted already: the action runs below and the pending fields are cleared.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the pending field, which
                                        // still holds actionId unless the dialog was dismissed.
                                        ActivityCompat.requestPermissions(Audio331479.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        actionId);
            }
        } else {
            justAllowed = true;
        }

        // Reached only with permission held; ids other than the three sound actions do nothing.
        if (justAllowed) {
            switch (actionId) {
                case MENU_ID_RINGTONE:
                    setAsSound(selectedAudioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_ID_NOTIFICATION:
                    setAsSound(selectedAudioIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ID_ALARM:
                    setAsSound(selectedAudioIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener
            onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Finishes a storage request started by runStorageAction. A grant runs the matching sound
     * action for the pending track; a denial or an empty result runs nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_ID_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case MENU_ID_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case MENU_ID_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission was granted
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared in every case, including codes passed to super.
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Records the action and explains why write-settings access is needed; OK opens the system
     * screen for this package, and cancel or dismiss clears the request.
     */
    private void requestWriteSettingsPermission(final int actionId, final int selectedAudioIndex) {
        pendingPermissionCode = actionId;
        pendingPermissionArg = selectedAudioIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the write-settings entry of this app.
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                                startActivityForResult(writeSettingsIntent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) write-settings access is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Fills the dialog fields from live-stream info and shows the dialog in place of the progress
     * dialog. The work is posted to the main thread because the lookup listener calls in from its
     * task.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // No info, or the shared empty instance, shows the track title alone.
                    if ((info == null) || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineBreak = System.getProperty("line.separator");

                        // A song title is added after a blank line; for example, title Radio with
                        // song Tune gives Radio, two line breaks, Tune.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stats block: online or offline by status, then current and unique
                        // listeners, peak, max and bitrate, each on its own line.
                        trackInfoShoutcast = getString(
                                info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineBreak + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Live streams have no artist, album or year, so those sections hide.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the tags that a track-info task read from a bundled or remote track, with the track's
     * title and description, in place of the progress dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Cleared before posting, so the cancel listener of the progress dialog no longer finds a
        // task to cancel.
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each tag is used as given; onPrepareDialog hides any section whose text is
                    // null or empty.
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    trackInfoTitle = item.title;
                    trackInfoArtist = info.artist;
                    trackInfoAlbum = info.album;
                    trackInfoYear = info.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True for any non-null address other than the last failed one.
     */
    private boolean isNewHtml(final String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Zeroes the seek bar and the elapsed time, looking the seek bar up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // hands the reloaded playlist to the player, keeping its current track
    private void replacePlaylistContents(Playlist newPlaylist) {
        // Hands a new playlist to the player while keeping its current track. If the player plays
        // a list that is neither the old local one nor the same list as the new one, it returns
        // without touching the player.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist playerPlaylist = audioService.getPlaylist();

            if (playerPlaylist != null) {
                Playlist.checkConsistency();

                // Callers pass the playlist field itself, so this compares the player's list with
                // the list the activity is now adopting.
                if (!playerPlaylist.isEqualTo((Object) playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = playerPlaylist.getCurrentIndex();

                    // The player's index is kept if it still points at the player's current item;
                    // otherwise the item is searched in the new list, first as an object and then
                    // by URI. For example, a track moved from index 4 to 2 is found at 2.
                    if ((index == -1) || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid in the new list, such as -1, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player's state is copied so list rows show the right icon.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the player has no playlist, which then takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Creates the two managed dialogs: the track-info dialog and the indeterminate progress dialog
     * shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears showingTrackInfo, so the
                                // next save does not restore it.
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
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and clears
                        // pendingItem, so a late result is dropped.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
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

    /**
     * Fills the track-info dialog from the fields each time it opens; for the progress dialog it
     * starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Filled only when showingTrackInfo is set, which showTrackInfo does before
                // calling showDialog.
                if (showingTrackInfo && (trackInfoView != null)) {
                    final TextView titleTextView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section shows its heading, line and text only when its string is
                    // non-empty; otherwise all three are GONE. The album, year, stream and
                    // description blocks below follow the same rule.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(
                            R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted, so the scroll applies after the dialog lays out the
                                // text.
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

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                // The lookup runs for the item recorded when the entry was chosen; null gives the
                // failure toast.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams use a StreamInfoTask; other items use a tag-reading task.
                    if (item.type.isLiveStream()) {
                        // The last failed address shows empty info at once rather than retrying.
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                        } else {
                            pendingItem = item;
                            final StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onError(String uri, int code) {
                                    // Only these two codes keep the address: they do not change on a retry.
                                    if ((code == -1) || (code == -3)) {
                                        lastBadHtml = uri;
                                    }
                                }

                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // A result is applied only if pendingItem is still this item;
                                    // null info removes the progress dialog and shows the failure
                                    // toast.
                                    if (pendingItem == item) {
                                        if (info != null) {
                                            showTrackInfo(item, info);
                                        } else {
                                            pendingTask = null;
                                            pendingItem = null;

                                            if (mainHandler != null) {
                                                mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                                        Toast.makeText(Audio331479.this,
                                                                R.string.failed_to_get_track_info,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            };
                            final StreamInfoTask shoutcastTask = new StreamInfoTask(callback);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }

                        break;
                    }

                    // Tag lookups use the same identity check through their listener.
                    pendingItem = item;
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (pendingItem == item) {
                                if (info != null) {
                                    showTrackInfo(item, info);
                                } else {
                                    pendingTask = null;
                                    pendingItem = null;

                                    if (mainHandler != null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                                Toast.makeText(Audio331479.this,
                                                        R.string.failed_to_get_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    };

                    // Bundled tracks are opened from the assets, with the playlist folder prefixed
                    // when one is set; for example folder music and file a.mp3 give music/a.mp3.
                    if (item.isAsset()) {
                        final AssetInfoTask taskAssetDescription = new AssetInfoTask(callback);
                        pendingTask = taskAssetDescription;

                        try {
                            String assetPath = item.uri;

                            if ((playlist != null) && (playlist.folder != null) && !"".equals(playlist.folder)) {
                                assetPath = playlist.folder + "/" + assetPath;
                            }

                            // openFd can throw IOException, caught below, when the asset is
                            // missing or cannot be opened as a descriptor.
                            taskAssetDescription.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio331479.this,
                                                R.string.failed_to_get_track_info,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read by URI.
                        final LocalInfoTask taskLocalDescription = new LocalInfoTask(callback);
                        pendingTask = taskLocalDescription;
                        taskLocalDescription.execute(new String[]{item.uri});
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                Toast.makeText(Audio331479.this, R.string.failed_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Returns from the write-settings screen. If access is now granted, the recorded sound action
     * continues into runStorageAction, which checks storage permission next; otherwise the request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // retry the pending action now that the permission is granted
                if ((pendingPermissionCode != -1) && (pendingPermissionArg != -1)) {
                    runStorageAction(pendingPermissionCode, pendingPermissionArg);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats every device as having a phone unless its phone type is NONE, so CDMA and SIP devices
     * count too.
     */
    private boolean isGsmPhone() {
        boolean gsm = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager != null) {
            int phoneType = telManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                gsm = false;
            }
        }

        return gsm;
    }

    /**
     * Starts SetRingtoneService to set a track as ringtone, notification or alarm sound. It checks
     * in order: storage mounted, playlist present, valid index, not a live stream, and a phone for
     * ringtones; each failure shows a toast.
     */
    private void setAsSound(int selectedAudioIndex, int itemId) {
        if (isStorageMounted()) {
            AudioItem selectedAudio = null;

            if (playlist != null) {
                if (playlist.isValidIndex(selectedAudioIndex)) {
                    selectedAudio = playlist.getItem(selectedAudioIndex);
                }

                if (selectedAudio != null) {
                    if (selectedAudio.type.isLiveStream()) {
                        String soundType = getSoundTypeName(itemId);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType),
                                Toast.LENGTH_LONG).show();
                    } else if (!isGsmPhone() && (itemId == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The folder is sent with the item so the service can locate bundled files
                        // the same way onPrepareDialog does.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", selectedAudio);
                        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", itemId);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(itemId);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType),
                    Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Mounted means read-write external storage per Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return mounted;
    }

    /**
     * Builds share text as the title with the present tags in parentheses, plus the URI for remote
     * items, wrapped in listening_to. For example, title Song, artist A, no album, year 1999 gives
     * Song (A, 1999).
     */
    private String buildShareText(AudioItem item) {
        String message = "";

        if (item != null) {
            final String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (artist != null) && (artist.length() > 0);
                final boolean hasAlbum = (album != null) && (album.length() > 0);
                final boolean hasYear = (year != null) && (year.length() > 0);

                // With no tags, the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String metadata = title + " (";

                    if (hasArtist) {
                        metadata += artist;

                        if (hasAlbum) {
                            metadata += ", " + album;
                        }

                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;

                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }

                    metadata += ")";
                    message = metadata;
                } else {
                    message = title;
                }

                // Remote items append their URI after a space.
                if (item.isRemote()) {
                    message += message.length() > 0 ? " " : "";
                    message += item.uri;
                }
            } else {
                // A track without a title is shared by its URI, or as empty text when that is
                // missing too.
                final String itemUri = item.uri;

                if ((itemUri != null) && (itemUri.length() > 0)) {
                    message = item.uri;
                }
            }
        }

        // Always wrapped, even when empty; callers compare the result's length to decide on their
        // fallback.
        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the player as intents; previous and
     * next go to the player only when it plays this list, otherwise they move the local index;
     * shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        // A null view gives id -1, which matches no button.
        final int id = (v != null) ? v.getId() : -1;

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Play resumes from the playlist's current index, or 0 without a playlist.
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Playing this list: the player moves the track. Otherwise only the highlighted row
            // changes.
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL marks the step as user-driven for Playlist.next.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            Playlist.PlaylistMode mode = getShuffleMode();

            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast each time.
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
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

    /**
     * Expands the refresh item into its progress view; before the menu exists, the request is kept
     * in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears startProgressWhenReady, so a menu built later does not show progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the player: idle look when it is not playing this list;
     * otherwise duration, position, title, play/pause and the seek listener. While playing, it
     * also schedules progressRunnable.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            int length;

            // Idle look: disabled bar, 0:00 times and the no-track title, with the blink stopped
            // and the list redrawn.
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                boolean prepared = audioService.hasTrack();

                // hasTrack false: only the bar is zeroed; titles and times stay as they were.
                if (prepared) {
                    length = audioService.getDuration();
                    seekBar.setMax(length);

                    // The title is replaced only if the view was cleared, nothing was shown yet,
                    // or it shows no-track, so error text from a broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();

                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list plays; the label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Playing shows pause; anything else shows play.
                setPlayPauseVisible(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load the playlist file if it is no older than maxAgeMillis; the outcome
     * comes back as LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.action.LOAD", null,
                this, Audio331479_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                "Audio331479_playlist.json");
        loadIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands the current playlist to the manager and asks it to write the JSON file.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.action.SAVE", null,
                this, Audio331479_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                "Audio331479_playlist.json");
        // The static current playlist is set before the service starts, so the save uses this
        // list.
        Audio331479_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows pause and hides play only when playing is true and the player plays this list;
     * otherwise shows play. The buttons are looked up again if they are not cached yet.
     */
    private void setPlayPauseVisible(boolean playing) {
        final boolean shouldShowStop = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldShowStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldShowStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable with the active tint; SEQUENTIAL and any other mode use
     * the shuffle icon with the dimmed tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
     * repeat icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text rather than queueing new toasts; empty
     * or null text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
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
     * Looks up the total-time view once and reuses it.
     */
    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is saved and compared
     * later.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stops the blink and shows the time; without a cached time view nothing changes, since the
     * blink has had nothing to hide.
     */
    private void resetBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
}
