/*
 * Runs the audio player screen: it lists a playlist's tracks in a RecyclerView, shows play, pause,
 * skip, shuffle and repeat controls with a seek bar, and drives playback by sending intents to a
 * bound AudioService. The playlist is either built directly from string-array resources or, when
 * expandable, loaded, expanded and saved through Audio331251_PlaylistManager, whose local
 * broadcasts swap a new Playlist into this activity and into the service. onStart binds the
 * playback and cache services and registers three local receivers, and onStop saves the playlist,
 * unbinds and unregisters, so bindings and receivers live only between those calls. The service's
 * broadcasts update the title, times, seek bar and button visibility, but only while the service
 * holds the same playlist as this activity. Context-menu actions cover a track-info dialog,
 * sharing, setting a sound through SetRingtoneService after permission checks, and download, cache
 * and per-track playback requests.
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
 * Audio player activity: shows the playlist, the music controls and binds to {@link AudioService}
 * for playback.
 */
public class Audio331251 extends MivorioActivity implements

        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable is its only
     * caller here and passes it the key material.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Index of this app as reported by AppInfo.getAppIndex; -1 means not looked up yet, and
     * onCreate fills it once. The share actions pass it to AppInfo.getAppName for their fallback
     * text.
     */
    int appIndex = -1;

    private static boolean loggingEnabled = true;

    /** Permissions **/
    private boolean allowRingtone = false;
    /**
     * Each allow flag both decides whether onCreateContextMenu adds its entry and is checked again
     * in onContextItemSelected before acting. With the values as written, of the ringtone,
     * notification, alarm and share entries only share is offered.
     */
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true the item is pinned to the
     * toolbar as an icon.
     */
    private boolean showShareItem = true;

    /**
     * The list of tracks to be played.
     */
    private Playlist playlist;

    /**
     * Cleared in every onPause and set by onRetainCustomNonConfigurationInstance, which runs only
     * when the activity is torn down for a configuration change.
     */
    private boolean configChanging;

    /**
     * Both are set in onCreate and used afterwards; the layout manager's first fully visible
     * position is what saveListPosition stores and restoreListPosition scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no request is pending. pendingType holds one of the
     * PERMISSIONS_REQUEST_WRITE_SETTINGS codes and pendingTrackIndex the chosen track, carried
     * from the context menu through the permission dialogs and system callbacks until a sound is
     * set or the request is abandoned, when both go back to -1.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Refresh action item, kept only when the options menu keeps its refresh entry; null before
     * the menu exists or after the item is removed, in which case startRefresh records
     * startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, the next point where both the playlist and the service are available (the service
     * connection or refreshList) starts track 0 and clears it; onCreate resets it to false, and an
     * auto-play track takes precedence.
     */
    private boolean playPending;
    /**
     * Set when a refresh indicator was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu honours it, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists, saved and
     * restored with the instance state.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable says the track resources must go through the playlist
     * manager instead of being built directly; it decides the loading path in onCreate and the
     * work done in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Views cached on first lookup. titleText and seekBar are cleared in onStop and looked up
     * again on use, while the others keep the reference from their first lookup.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Body colour from the toolbar swatch, applied to the music control bar; only
     * onToolbarSwatchReady sets it.
     */
    private int backgroundColor;
    /**
     * activeColor tints buttons, texts and indicators whose mode is on, inactiveColor tints
     * indicators whose mode is off. The literals are only defaults until applyToolbarColor assigns
     * both.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * The service bound to this activity that plays the tracks.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested is set as soon as a bind
     * is issued so onStart does not bind a second time while a connection is still pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager: onStart creates and registers it when null, and onStop unregisters
     * and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cache service reference from cacheConnection; null until bound, and the context-menu
     * download and delete actions fall back to starting AudioCacheService with an intent while it
     * is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it if one is held.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheConnectionHelper cacheHelper;

    /**
     * Flip state of the current-time blink: each tick shows the text when blinkOn is true and
     * hides it otherwise, then toggles, so visibility alternates tick by tick while paused.
     * clearNowPlaying stops the timer and forces the text visible.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick before currentTimeText has been looked up does nothing, not even toggling
            // blinkOn.
            if (null != currentTimeText) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the starting intent's AutoPlayTrack extra; -1 means none. It is read only
     * on a fresh start and reset to -1 once used by the service connection or refreshList, so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback service connection. On connect it stores the service, refreshes the now-playing
     * bar, reconciles the service's playlist with this one, then performs any auto-play or pending
     * play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the playback service, get a reference and update the UI.
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get may return null, which is
            // why the code below tests audioService before use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the bar first reflects whatever
            // the service already holds.
            updateNowPlaying();

            // A service already paused on this playlist starts the blinking time straight away,
            // matching what the Paused broadcast does.
            if (null != audioService && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (null != blinkTimer) {
                    blinkTimer.start();
                }
            }

            // Compare the playlist running in the service, if any, with the one loaded in this
            // activity. An empty service playlist is replaced with ours.
            if (null != playlist && null != audioService) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or absent service playlist is replaced with this activity's, with
                // auto-play off so nothing starts by itself.
                if (null == serviceList || 0 == serviceList.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same list, this activity adopts the service's
                    // instance so the adapter, current index and play state all come from the one
                    // object the service updates.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // The intent's auto-play track wins over playPending: it plays first and both are
                // cleared, so refreshList cannot start track 0 as well. Both run only when
                // playlist and audioService are non-null.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    // Remove any pending play so we don't trigger it later
                    playPending = false;
                } else {
                    if (playPending) {
                        playTrack(0);
                        playPending = false;
                    }
                }
            }

            // Indicators are refreshed after the playlist may have been swapped, since the mode
            // getters can fall back to the playlist's or the service's mode.
            updateShuffleIndicator(getPlaylistModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };


    /**
     * Cache service connection: on connect it selects the shared cache file and asks the service
     * to load and merge this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio331251_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and cacheHelper; audioCacheService keeps its reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Progress ticker: copies the service's current position into the seek bar and time text, then
     * reposts itself every 1000 ms while the service reports playing, so the chain ends by itself
     * once playback stops. Nothing happens while the service or seek bar is missing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is handed -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        // Display current time
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(seekPosition);
                        String timeString = "0:00";
                        setCurrentTime(timeString);
                    }
                    if (audioService.isPlaying()) {
                        // We're still playing, update the timer
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Delegated to the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fixed answers to the base activity's hooks: no custom window colour handling, not a detail
     * screen, and a toolbar is shown.
     */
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
     * Analytics identify this screen by its localised title and the type Audio.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * audio_main is expected to hold the recycler that onCreate uses without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores track-info and menu state after recreation, reads an auto-play
     * request on a fresh start, then either asks the playlist manager for the playlist or builds
     * it from resources. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three local receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio331251_activity_title);

        // The stub is replaced with the music_controls layout. With NO_ID the inflated root keeps
        // the id from its own layout instead of taking one from the stub; onToolbarSwatchReady
        // later looks up music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View control = viewStub.inflate();
            if (null == control) {
                // Hide this. There are no music controls.
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept as fields because updatePlayPauseButtons swaps their visibility;
        // the null guards let this run after the fields were already set.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat only need a click listener, so they stay local; onClick
        // dispatches on the view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that its own size does not change with adapter
        // updates, so data changes do not force a relayout of the whole view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while still -1.
        if (-1 == appIndex) {
            appIndex = AppInfo.getAppIndex(this);
        }

        // A saved GettingTrackInfo item means a track-info lookup was in progress; it is resumed
        // later, and it forces the playlist to be reloaded with a maximum age of 0.
        boolean alreadyGettingInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            alreadyGettingInfo = null != gettingTrackInfo;     // will display and get track info later

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is written back into the bar at once so it survives rotation before
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            // Menu-related flags come back so onCreateOptionsMenu can restore the refresh entry
            // and its indicator.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // Only a fresh start reads AutoPlayTrack; after recreation the request was already
        // consumed.
        if (null != startIntent && savedInstanceState == null) {
            // Check for an intent that tells us which track to play
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        // A pending play is never carried across recreation.
        playPending = false;

        // While the manager is still loading, no second load is started; its PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast will deliver the result to PlaylistManagerReceiver.
        if (!Audio331251_PlaylistManager.isLoading(this)) {
            // Use a saved playlist if the playlist can be expanded, otherwise build it from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331251_track_types, R.array.Audio331251_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, is the normal maximum age passed
                // to the manager; when track info is showing or being fetched the value 0 is
                // passed instead.
                long maxPlaylistAgeMillis = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || alreadyGettingInfo)
                    maxPlaylistAgeMillis = 0;
                loadPlaylistFile(maxPlaylistAgeMillis);
            } else {
                // Use a static file
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The static list gets a fixed id, the saved or default modes and this class as
                // owner, then refreshList installs it in the adapter.
                builder.id = "Audio331251/playlist_14";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio331251_track_files, R.array.Audio331251_track_titles, R.array.Audio331251_track_descriptions, R.array.Audio331251_track_types);
                tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracksBuilder.playlistMode = getPlaylistModeOrDefault();
                tracksBuilder.repeatMode = getRepeatModeOrDefault();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the restored playlistExpandable and needRefresh are kept; only a fresh
            // start recomputes them. If the manager is expanding, the refresh indicator is shown
            // again.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331251_track_types, R.array.Audio331251_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio331251_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // The volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adlayout);

        // The current display rotation is remembered in lastRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to use the toolbar theme's text colour.
        applyToolbarColor(-1);
    }

    /**
     * Computes the control tints and applies them with SRC_IN, which keeps each icon's shape and
     * replaces its colour. paletteColor -1 means take the toolbar theme's text colour; any other
     * value is used as is. inactiveColor becomes the theme's dimmed form of activeColor, or equals
     * it when the toolbar_theme attribute is missing.
     */
    private void applyToolbarColor(int paletteColor) {
        // With -1 and no toolbar theme, activeColor keeps its previous value.
        if (-1 == paletteColor) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = paletteColor;
        }
        // Starting from activeColor gives inactiveColor a value even without a toolbar theme.
        this.inactiveColor = this.activeColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (null != titleText) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (null != currentText) {
            currentText.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (null != prevView) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (null != nextView) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleView) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (null != totalView) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * Receives the toolbar swatch colours; a bodyColor of -1 leaves the control bar background as
     * it is, and titleColor goes to applyToolbarColor, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor) {
        if (-1 != bodyColor) {
            this.backgroundColor = bodyColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyToolbarColor(titleColor);
    }


    /**
     * Binds both services, registers the three local receivers and refreshes the now-playing bar.
     * Each step is guarded so a repeated onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates the
        // service if needed, and playbackConnection receives the binder asynchronously.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, Audio331251.this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);

            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound with a plain intent; cacheConnection handles the result.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // The activity listens for these messages to update the list and progress bar.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
            // An intent matches a filter only if each of its categories is in the filter; an
            // intent with no categories matches any filter, so adding CATEGORY_DEFAULT here does
            // not exclude plain broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone service results, RINGTONE_SET and ERROR, go to SetRingtoneReceiver.
        if (null == this.setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            // The activity listens for these messages to load the expanded playlist
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // While audioService is still null the bar shows the no-track state until
        // onServiceConnected refreshes it.
        updateNowPlaying();
    }

    /**
     * Only for expandable playlists: returning to the screen refreshes the ad and re-syncs with
     * the manager. An EXPANDED status starts a fresh expansion, a SAVED status reloads the file
     * with the one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331251_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxPlaylistAgeMillis = 24 * 60 * 60 * 1000L;
                loadPlaylistFile(maxPlaylistAgeMillis);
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
        // Saves the list scroll position and track state each time the screen loses focus.
        saveListPosition();

        // Set again in onRetainCustomNonConfigurationInstance during a configuration change.
        configChanging = false;
    }

    /**
     * Loads the ad again when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adlayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adlayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and the manager is neither saving nor
        // expanding; expansions started by expandPlaylist already ask the manager to save after
        // expanding.
        if (playlistExpandable && !Audio331251_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Stop the background task, we're closing down the activity.
        if (null != cacheSyncTask) {
            // cancel(true) may interrupt the worker; the loops in doInBackground also stop at
            // their next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind playback service
        if (serviceBound) {
            // Unbinding resets both flags so the next onStart binds again; audioService itself
            // keeps its reference.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are nulled after unregistering so onStart registers fresh ones.
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleText = null;       // looked up again when needed
        seekBar = null;

        // Collapses the refresh action view and clears startProgressWhenReady.
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info task and drops the item and service references as the activity
        // goes away.
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called only when the activity is being recreated for a configuration change, so
     * configChanging is true during that teardown; the base class's retained object is returned.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores under the same keys. The track-info scroll offset is read from
     * the live dialog view only while it is showing; otherwise no TrackInfoScrollY is written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written while a lookup is in flight; onCreate treats its presence as a lookup to
        // resume.
        if (null != gettingTrackInfo) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (null != trackInfoView) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (null != scrollview) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the playlist manager a playlist shell carrying the id, kind, modes and owner, plus the
     * resource ids of the four track arrays, and asks it to expand them and save the result to
     * Audio331251_playlist.json. The shell travels through the static setCurrentPlaylist because
     * the intent carries only resource ids, a file name and a flag. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one stops the refresh
     * indicator started here.
     */
    private void expandPlaylist() {
        // Ask the playlist manager service to expand the playlist in the background.
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331251_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio331251/playlist_14";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.playlistMode = getPlaylistModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = getClass().getName();
        Audio331251_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331251_track_files);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331251_track_titles);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331251_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331251_track_types);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331251_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Installs the playlist in the adapter, restores the scroll position, then serves an auto-play
     * or pending-play request when both playlist and service are known.
     */
    private void refreshList() {
        if (null == recyclerView) return;

        // The first call creates the adapter with this activity as item-click and context-menu
        // listener; later calls only swap its playlist.
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331251));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                // We're getting an autoplay request.
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Start playback if we are stopped, or paused on a different playlist.
                boolean startPlayback = audioService.isStopped();
                // Example: with the service paused on this same playlist, isStopped is false and
                // the second term is false, so startPlayback stays false and the paused track is
                // left alone; while anything is playing neither term holds either.
                startPlayback = startPlayback || (audioService.isPaused() && !isPlayingThisPlaylist);
                if (startPlayback) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else {
                // Without a pending play nothing more is done, and playPending keeps its value.
                if (!playPending) {
                    return;
                }
                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean startPlayback = audioService.isStopped();
                startPlayback = startPlayback || (audioService.isPaused() && !isPlayingThisPlaylist);
                if (startPlayback) {
                    playTrack(0);
                }
            }
            // Reached after either an auto-play request or a pending play, and clears the pending
            // flag in both cases.
            playPending = false;
        }
    }

    /**
     * Invoked when an item in the list is clicked. It calls {@link #playTrack} to play the track.
     *
     * @param position The position of the view in the adapter.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Plays the track.
     *
     * @param index The position of the view in the adapter.
     */
    private void playTrack(int index) {
        // Setting the current index first means the playlist handed to the service below already
        // points at the chosen track.
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }

        // The track is looked up through the adapter; with no adapter, no item at index, or a null
        // audioService nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null != adapter ? (AudioItem) adapter.getItem(index) : null;
        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                audioService.setAutoPlay(false);

                // The play action and component come from the service instance itself, and
                // TRACK_INDEX carries the chosen position.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);

                startService(intent);

                // title may not be set yet, so clear it to force reset when broadcast is received.
                titleText = null;

                // Bind to the service to get notified of state changes.
                if (!serviceBound) {
                    // serviceBindRequested is set so onStart does not issue a second bind while
                    // this one is pending; the play intent itself serves as the bind intent.
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Make sure the UI reflects the new state.
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Named preferences file for REPEAT_MODE and PLAYLIST_MODE, separate from the activity-scoped
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and persists
     * the mode name with commit, which writes synchronously. The toast shows only for non-empty
     * text, so the menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != toastText && 0 < toastText.length()) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, shuffling each when the
     * mode is SHUFFLE; switching to SEQUENTIAL only changes the mode field here. The service list
     * is shuffled only when its order differs from the local one, so a list already in the
     * just-shuffled order is not shuffled a second time. The mode is then persisted and toasted
     * like setRepeatMode.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText) {
        Playlist serviceList = null;
        if (null != playlist) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (null != audioService) {
            serviceList = audioService.getPlaylist();
        }
        if (null != serviceList) {
            serviceList.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean differentList;
                // With no local playlist there is nothing to compare, so the service list counts
                // as different.
                if (null != playlist) {
                    differentList = !serviceList.hasSameOrder(playlist);
                } else {
                    differentList = true;
                }
                if (differentList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != toastText && 0 < toastText.length()) {
            showToast(toastText);
        }
    }

    /**
     * Order: saved preference, then the local playlist's mode, then the service's, then OFF.
     * getSavedRepeatMode substitutes OFF for a missing preference, so the later fallbacks are
     * reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else {
                if (null != audioService) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatModeOrDefault with SEQUENTIAL as the last default; a missing
     * preference already reads as SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistModeOrDefault() {
        Playlist.PlaylistMode mode = getSavedPlaylistMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.playlistMode;
            } else {
                if (null != audioService) {
                    mode = audioService.getPlaylistMode();
                } else {
                    mode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }


    /**
     * Stored values are enum names; valueOf throws IllegalArgumentException for a string that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Same as getSavedRepeatMode for PlaylistMode; an unknown stored name throws
     * IllegalArgumentException.
     */
    private Playlist.PlaylistMode getSavedPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeString);
        }
        return mode;
    }

    /**
     * Scrolls to the saved first-visible index, 0 when none was saved, so the list reopens where
     * the user left it.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible position, plus the playlist's player state name and current
     * index when a playlist exists. findFirstCompletelyVisibleItemPosition returns -1 when no item
     * is fully visible, as with an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (null == layoutManager) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (-1 == listIndex) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putInt("listIndex", listIndex);
                if (null != playlist) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Inflates the options menu, then trims it: share is pinned as a toolbar icon or removed, and
     * refresh is kept only when needRefresh is set. A refresh requested before the menu existed is
     * shown now through startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            // Dropping the reference means startRefresh only records the flag from now on.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked items follow the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check either shuffle_mode_on or shuffle_mode_off
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleModeItem) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (null != shuffleSubMenu) {
                Playlist.PlaylistMode playlistMode = getPlaylistModeOrDefault();

                // Any mode other than SEQUENTIAL checks the on item.
                int shuffleMenuId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleSubMenu.findItem(shuffleMenuId);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Check either repeat_mode_off, repeat_mode_single, or repeat_mode_all
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatModeItem) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (null != repeatSubMenu) {
                Playlist.RepeatMode currentRepeatMode = getRepeatModeOrDefault();

                // OFF and any mode not listed keep repeat_mode_off checked.
                int repeatMenuId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = repeatSubMenu.findItem(repeatMenuId);
                if (null != menuItem) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow items; handled items return true, and the others fall through
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so refreshList can restore it when the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();

                handled = true;
                break;

            // The shuffle choices apply the mode silently and leave handled false, so the base
            // class also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            // Repeat choices apply only with a loaded playlist; otherwise the item passes to the
            // base class.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // stop music if playing
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                // Reported as handled even when no service is bound.
                handled = true;

                break;

            case R.id.share:
                // Share text: the service's now-playing text, unless it equals the no_track
                // string, wrapped in listening_to, with the item's uri appended for remote items.
                // Without a service track the local playlist's current item is described instead.
                // Example: now-playing text Song A on a remote item gives the listening_to text
                // for Song A, a space, then the uri.
                String contentText = "";
                if (null != audioService && audioService.hasTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if (null != playingText && 0 < playingText.length() && !playingText.equals(getString(R.string.no_track))) {
                        contentText = getString(R.string.listening_to, playingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem) {
                        if (currentItem.isRemote()) {
                            if (0 < contentText.length()) {
                                contentText += " ";
                            }
                            contentText += currentItem.uri;
                        }
                    }
                } else if (null != playlist && -1 != playlist.getCurrentIndex()) {
                    contentText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to the listening_to text for the app name.
                if (0 == contentText.length()) {
                    contentText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }
                // Plain-text ACTION_SEND with the composed text as EXTRA_TEXT.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contentText);
                this.startActivity(intent);

                handled = true;

                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same list per isSameAs; receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a track. Each entry's group id names the action (1 ringtone,
     * 2 notification, 3 alarm, 4 share, 6 info) and its item id carries the list position, which
     * onContextItemSelected reads back as the track index. A missing playlist or invalid position
     * gives no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (null != playlist) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (null != item) {
                    contextMenu.setHeaderTitle(item.title);

                    // Add info item
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A missing item still gets a generic header and the remaining entries, but no
                    // info entry.
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (allowRingtone) {
                    // The ringtone entry needs a phone radio as well as allowRingtone.
                    if (hasPhoneRadio()) {
                        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (allowNotification) {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarm) {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
                // addTrackActions receives the position and the item, which may be null.
                addTrackActions(contextMenu, position, item);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu and uses the item id as the track
     * index. An id of -1 is not one of these entries and goes to the base class, as does any
     * unknown group; every group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (-1 == index) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Sound entries first need WRITE_SETTINGS: with it granted, handleSetSoundRequest goes
            // on to the storage permission; otherwise the user is asked to grant it in system
            // settings and onActivityResult resumes the request.
            case 1:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE, index);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE, index);
                    }
                }
                break;

            case 2:
                if (allowNotification) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFY, index);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFY, index);
                    }
                }
                break;

            case 3:
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        handleSetSoundRequest(PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM, index);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM, index);
                    }
                }
                break;

            // Shares a single track described by buildNowPlayingText, with error toasts when the
            // playlist or item is missing.
            case 4:
                if (allowShare) {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            String contentText = buildNowPlayingText(audioItem);
                            if (0 == contentText.length()) {
                                contentText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, contentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        this.startActivity(intent);
                    }
                }
                break;

            case 6:
                // Track info
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // The item is stored before showDialog so onPrepareDialog for the progress
                        // dialog knows what to load.
                        gettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download and play when the download is complete
            case 11:
                if (null != playlist) {
                    AudioItem playItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are queued; others are
                    // ignored without a message.
                    if (null != playItem && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents match on request code and intent but not on extras, so
                        // with flag 0 a repeated code for an intent differing only in extras would
                        // reuse the earlier one and keep its extras.
                        final int playRequestId = RequestCodes.next();
                        Playlist list = playlist;
                        String title = playItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null, Audio331251.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);

                        if (null != list) {
                            playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", list.id);
                        }
                        // The play intent also carries the playlist id, the manager's action
                        // prefix, the title when non-empty, and a PendingIntent that reloads
                        // Audio331251_playlist.json through the playlist manager.
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX", Audio331251_PlaylistManager.getActionPrefix());
                        if (!(null == title || title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio331251_PlaylistManager.createLoadIntent(this, "Audio331251_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);
                        // The cache service is given playPendingIntent to fire once the download
                        // finishes; when bound it is called directly, otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries it.
                        if (null != playPendingIntent) {
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(playItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", playItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", playPendingIntent);

                                this.startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download Item
            case 12:
                if (null != playlist) {
                    AudioItem downloadItem = playlist.getItem(index);
                    // Same eligibility as download-and-play; the fallback intent sets AUTOPLAY
                    // false and carries no play intent.
                    if (null != downloadItem && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (null != audioCacheService) {
                            audioCacheService.download(downloadItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;

            // Stop Downloading Item (Cancel download)
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (null != playlist && null != audioCacheService) {
                    AudioItem stopItem = playlist.getItem(index);
                    if (null != stopItem) {
                        audioCacheService.cancelDownload(stopItem.uri);
                    }
                }
                break;

            // Play Item
            case 14:
                // Play Item and Play both go through playTrack with the chosen index.
                playTrack(index);
                break;

            // Play
            case 15:
                playTrack(index);
                break;

            // Pause
            case 16:
                if (null != audioService && null != playlist) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // index is its current track; otherwise the entry does nothing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop Item
            case 17:
                if (null != audioService && null != playlist) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Clear Progress
            case 18:
                if (null != audioService && null != playlist) {
                    // Progress is reset in the cache for the track; if it is also the service's
                    // current track, playback seeks to 0 first. Without a cache service a
                    // non-current track is left alone and the list is not redrawn.
                    boolean restartList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        restartList = true;
                    } else if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        restartList = true;
                    }

                    if (restartList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete Cache
            case 19:
                // Delete calls the bound cache service directly, otherwise starts it with a DELETE
                // intent for the uri.
                if (null != playlist) {
                    AudioItem deleteItem = playlist.getItem(index);
                    if (null != deleteItem) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteCache(deleteItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", deleteItem.uri);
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

    /**
     * Codes 1 to 3 serve both as pendingType values and as permission request codes, so
     * onRequestPermissionsResult can map the result back to the sound type.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFY = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM = 3;

    /**
     * Second permission step for setting a sound, which needs WRITE_EXTERNAL_STORAGE. If it is
     * missing, the request is remembered and the runtime prompt is shown, after an explanation
     * dialog when the system advises one, and onRequestPermissionsResult finishes it. If granted,
     * the sound is set now and the pending fields are cleared.
     */
    private void handleSetSoundRequest(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        int grant = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != grant) {
            // Explain why the permission is needed before asking for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingType equals type here, since both were set at the top.
                                ActivityCompat.requestPermissions(Audio331251.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining abandons the request.
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is granted, perform the action
            switch (type) {
                // Maps the request code to the RingtoneManager type; an unknown code sets nothing
                // but still clears the pending request.
                case PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFY:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * One listener serves both buttons and tells them apart by whichButton; back presses and
     * outside taps reach onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonClick, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onButtonClick).setNegativeButton(android.R.string.cancel, onButtonClick).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Finishes a storage-permission request started by handleSetSoundRequest. Request codes 1 to 3
     * set the pending track as the matching sound when the first result is granted; other codes go
     * to the base class. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_SETTINGS_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_SETTINGS_NOTIFY:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Asks before opening the system screen where the user can let this package modify system
     * settings. The pending request is kept so onActivityResult can resume it under
     * REQUEST_WRITE_SETTINGS_PERMISSION; declining or cancelling clears it.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent grantIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        grantIntent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                        Audio331251.this.startActivityForResult(grantIntent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }


    private boolean canWriteSettings() {
        // Before API 23 this returns true without checking; from 23 on it asks
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23) {
            // Check whether we have write settings permission.
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Track-info dialog contents, filled by showTrackInfo and saved and restored with the instance
     * state so the dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose information is being fetched; non-null while a lookup is in flight and saved in
     * the instance state.
     */
    AudioItem gettingTrackInfo;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle; compared with the no_track string to tell a real title
     * from the placeholder.
     */
    private String statusText;
    /**
     * Running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * volatile, so a write made on any thread is seen by the thread that later reads it. It holds
     * a uri whose stream info failed with code -3 or -1, and isDifferentHtml compares against it.
     */
    volatile String lastBad7Html;

    /**
     * Turns a lookup result into dialog text and shows the info dialog. The task fields are reset
     * at once while the dialog work is posted to the handler. A real StreamInfo appends the song
     * title after a blank line and builds the listener and bitrate block; null or the empty marker
     * leave only the item title. Artist, album and year are always cleared and the description
     * comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        infoTask = null;
        gettingTrackInfo = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // StreamInfo.empty() is compared by reference. Only a real result adds the
                    // song title and the listener and bitrate block.
                    if (null != result && result != StreamInfo.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            // Example: title Station and song title Tune give Station, two line
                            // separators, then Tune.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // status 0 reads as offline and any other value as online, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset resets to the top for a new result.
                    trackInfoScrollY = 0;

                    // showingTrackInfo gates the filling in onPrepareDialog and is saved for
                    // recreation.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when html is non-null and differs from lastBad7Html; a null argument gives false.
     * Example: with lastBad7Html null any non-null uri gives true, and after a -1 error on uri u a
     * second request for u gives false.
     */
    private boolean isDifferentHtml(String html) {
        boolean result = false;
        if (null != html && !html.equals(lastBad7Html)) {
            result = true;
        }
        return result;
    }

    /**
     * Creates each managed dialog once per id; later showDialog calls reuse it until removeDialog
     * discards it. The info dialog clears showingTrackInfo on OK or cancel so it is not reshown
     * after recreation, and the progress dialog's cancel stops any running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling the progress dialog leaves
                        // gettingTrackInfo as it is.
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Called before the dialog is shown. Fills in the track info or starts loading it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // For the progress dialog: live streams fetch stream info with StreamInfoTask
                // unless the uri is null or is the last one recorded as failing, in which case the
                // info shows at once with the empty marker. Other items read metadata with
                // AssetInfoTask for assets and LocalInfoTask otherwise.
                final AudioItem item = gettingTrackInfo;

                if (null != item) {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        if (isDifferentHtml(item.uri)) {
                            this.gettingTrackInfo = item;
                            StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only codes -3 and -1 record the uri: they do not change on a retry.
                                    if (code == -3 || code == -1) {
                                        lastBad7Html = uri;
                                    }
                                }
                            };
                            StreamInfoTask loader = new StreamInfoTask(listener);
                            this.infoTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.gettingTrackInfo = item;
                        // Read metadata where possible and use it
                        TrackInfoListener listener = new TrackInfoListener() {
                            // The listener shows the dialog with StreamInfo.empty() whatever
                            // TrackInfo arrives, so for these items the dialog carries the title
                            // and description only.
                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);

                            this.infoTask = assetTask;

                            try {
                                // Asset paths are prefixed with the playlist folder when it is
                                // non-empty. Example: folder music and uri a.mp3 open music/a.mp3.
                                String path = item.uri;
                                String directory = null != playlist ? playlist.folder : null;
                                if (null != directory && !"".equals(directory)) {
                                    path = directory + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.gettingTrackInfo = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask localTask = new LocalInfoTask(listener);
                            this.infoTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Item has gone away
                    if (null != handler) {
                        // The progress dialog is removed on a later pass of the main loop rather
                        // than inside this prepare callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set; each section with
                // empty text has its heading, divider and text set to GONE, so it disappears
                // instead of showing a blank row.
                if (showingTrackInfo) {
                    if (null != trackInfoView) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (null != titleText) {
                            // An empty title falls back to the track_has_no_title string.
                            if (null != trackInfoTitle && 0 < trackInfoTitle.length()) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (null != trackInfoArtist && 0 < trackInfoArtist.length()) {
                            if (null != artistHeading) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != artistLine) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (null != artistText) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != artistHeading) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (null != artistLine) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (null != artistText) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (null != trackInfoAlbum && 0 < trackInfoAlbum.length()) {
                            if (null != albumHeading) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != albumLine) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (null != albumText) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != albumHeading) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (null != albumLine) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (null != albumText) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (null != trackInfoYear && 0 < trackInfoYear.length()) {
                            if (null != yearHeading) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != yearLine) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (null != yearText) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != yearHeading) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (null != yearLine) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (null != yearText) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (null != trackInfoShoutcast && 0 < trackInfoShoutcast.length()) {
                            if (null != shoutcastHeading) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != shoutcastLine) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (null != shoutcastText) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != shoutcastHeading) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (null != shoutcastLine) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (null != shoutcastText) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (null != trackInfoDescription && 0 < trackInfoDescription.length()) {
                            if (null != descriptionHeading) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != descriptionLine) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (null != descriptionText) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Restore the scroll position of the description.
                                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (null != scrollview) {
                                    // Posted so the scroll runs after layout; ScrollView clamps
                                    // scrollTo to its content height, which is still zero before
                                    // layout.
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (null != descriptionHeading) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (null != descriptionLine) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (null != descriptionText) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Return from the system write-settings screen: if permission is now granted and a request is
     * pending it continues to the storage check, otherwise the pending request is dropped. Every
     * result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_WRITE_SETTINGS_PERMISSION == requestCode) {
            if (canWriteSettings()) {
                if (-1 != pendingType && -1 != pendingTrackIndex) {
                    handleSetSoundRequest(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, meaning no phone
     * radio, gives false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager || TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
    }

    /**
     * Final checks before SetRingtoneService: external storage must be mounted, a playlist and
     * valid item must exist, the item must not be a live stream, and a ringtone needs a phone
     * radio. The item, its playlist folder and the RingtoneManager type go to the service; each
     * failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int ringType) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneRadio() || RingtoneManager.TYPE_RINGTONE != ringType) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", ringType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localised name of a RingtoneManager type for the toasts; any other type throws
     * IllegalArgumentException, and the callers here pass only the three types.
     */
    private String getSoundTypeName(int ringType) {
        String item;
        switch (ringType) {
            case RingtoneManager.TYPE_RINGTONE:
                item = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                item = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                item = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringType);
        }
        return item;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only storage reports MEDIA_MOUNTED_READ_ONLY and gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        boolean retVal = Environment.MEDIA_MOUNTED.equals(externalStorageState);
        return retVal;
    }


    /**
     * Describes a track for sharing. With a title, any performer, composer and album follow in
     * brackets, comma-separated in that order, and remote items append a space and their uri;
     * without a title the uri alone is used. The result is always wrapped in the listening_to
     * string, even when empty. Example: title Song, performer A, no composer, album B gives Song
     * (A, B).
     */
    private String buildNowPlayingText(AudioItem item) {
        String contentText = "";
        if (null != item) {
            String title = item.title;
            if (null != title && 0 < title.length()) {
                String performer = item.artist;
                String composer = item.composer;
                String album = item.album;

                {
                    boolean hasPerformer = null != performer && 0 < performer.length();
                    boolean hasComposer = null != composer && 0 < composer.length();
                    boolean hasAlbum = null != album && 0 < album.length();

                    if (hasPerformer || hasComposer || hasAlbum) {
                        title = title + " (";
                        if (hasPerformer) {
                            title = title + performer;
                            if (hasComposer) {
                                title = title + ", " + composer;
                            }
                            if (hasAlbum) {
                                title = title + ", " + album;
                            }
                        } else if (hasComposer) {
                            title = title + composer;
                            if (hasAlbum) {
                                title = title + ", " + album;
                            }
                        } else if (hasAlbum) {
                            title = title + album;
                        }
                        title = title + ")";
                    }
                }

                if (item.isRemote()) {
                    if (0 < title.length()) {
                        title += " ";
                    }
                    title += item.uri;
                }
                contentText = title;
            } else {
                // A null item, or one with neither title nor uri, leaves the text empty before
                // wrapping.
                if (null != item.uri && 0 < item.uri.length()) {
                    contentText = item.uri;
                }
            }
        }
        contentText = getString(R.string.listening_to, contentText);
        return contentText;
    }

    /**
     * Handles user interaction and invokes the appropriate service method.
     *
     * @param v The {@link View} with the user interaction.
     */
    @Override
    public void onClick(View v) {
        if (null == v) return;

        switch (v.getId()) {
            // Play hands the local playlist to the service and plays its current index, or 0
            // without a playlist.
            case R.id.play:
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = null != playlist ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (null != audioService) {
                    // stop music if playing
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Prev and next go to the service when it is playing this playlist; otherwise only the
            // local selection moves and the list is redrawn, with no playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            case R.id.indicator_shuffle:
                Playlist.PlaylistMode playlistMode = getPlaylistModeOrDefault();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting
            // each new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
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
                break;

            default:
                break;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records
     * startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void startRefresh() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred flag.
     */
    private void stopRefresh() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times and title for the track being played.
     */
    private void updateNowPlaying() {
        // The seek bar is looked up on each call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {

            // Enabled only while the service plays this playlist; otherwise the else branch resets
            // everything to placeholders.
            if (null != audioService && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Update the maximum that the seekbar can be set to
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when none is set yet or it is the
                    // no_track placeholder, so titles set by broadcasts and error messages are
                    // kept.
                    if (null == titleText || null == statusText || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        // Display current time
                        String timeString = TimeFormatter.format(seekPosition);
                        setCurrentTime(timeString);
                    } else {
                        seekBar.setProgress(0);
                        String timeString = "0:00";
                        setCurrentTime(timeString);
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);
                        setTotalTime(timeString);
                    } else {
                        String timeString = "0:00";
                        setTotalTime(timeString);
                    }

                    if (audioService.isPlaying()) {
                        // We're still playing, update the timer
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; user drags seek the service only while it
                // still plays this playlist, but the time text follows the drag whenever a service
                // is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (null != audioService) {
                                if (isPlayingThisPlaylist()) {
                                    // Only seek in the service if it's still playing this playlist
                                    audioService.seekTo(progress);
                                }
                                String timeString = TimeFormatter.format(progress);
                                setCurrentTime(timeString);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here, checked above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not this playlist: disable and zero the bar, show play, reset both times and the
                // title, stop the blink and redraw the list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                clearNowPlaying();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load Audio331251_playlist.json no older than
     * maxPlaylistAgeMillis; the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which triggers expansion.
     */
    private void loadPlaylistFile(long maxPlaylistAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.action.LOAD", null, this, Audio331251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331251_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        this.startService(intent);
    }

    /**
     * The intent names only the file, so the playlist itself is handed over through the static
     * setCurrentPlaylist just before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.action.SAVE", null, this, Audio331251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331251_playlist.json");

        Audio331251_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Shows either the play or the pause button depending on the passed value.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // setToPlay is true when the service is playing this playlist, and that state shows pause
        // and hides play. Example: playing another playlist gives false, so play is shown.
        boolean setToPlay = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            setToPlay = true;
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (setToPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (setToPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor; every other mode restores the shuffle drawable
     * and the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with
     * activeColor, while OFF and any other mode get the plain drawable and inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so repeated taps change its text instead of creating a new toast each
     * time.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if (null != text && 0 < text.length()) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Time views are looked up on first use and kept; missing views make these setters do nothing.
     */
    private void setTotalTime(String timeText) {
        if (null == totalTimeText) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeText) {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (null == currentTimeText) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeText) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTrackTitle(String newTitle) {
        statusText = newTitle;        // set it so we can use it during rotations.

        // titleText is found again after onStop or playTrack nulled it.
        if (null == titleText) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleText) {
            titleText.setText(newTitle);
        }
    }

    /**
     * The blink may have left the time hidden, so it is made visible after stopping; nothing
     * happens until currentTimeText has been looked up.
     */
    private void clearNowPlaying() {
        if (null != blinkTimer && null != currentTimeText) {
            // Stop blinking the current time and leave it visible.
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return null != audioCacheService && null != fileName && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track if it plays the
     * same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist serviceList = audioService.getPlaylist();
            if (null != serviceList) {
                Playlist.checkConsistency();
                // Callers assign playlist before this call, so the comparison is against the new
                // list; when they are equal the index work is skipped.
                if (!serviceList.isEqualTo((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        // Playing something else, leave the service alone
                        return;
                    }
                    // The service's current index is kept when its item matches the item the
                    // player holds; otherwise the player's item is searched in the new list, first
                    // as an item, then by uri. Example: the player holds the track that was at
                    // index 3 but now sits at 5, so indexOf returns 5 and the new list's current
                    // index becomes 5.
                    int currentTrack = serviceList.getCurrentIndex();
                    if (-1 == currentTrack || !AudioItem.areSame(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();
                        if (null != playerItem) {
                            currentTrack = newPlaylist.indexOf(playerItem);
                            if (-1 == currentTrack) {
                                currentTrack = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's play state is copied so the list rows show what the player is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Receives the results of the ringtone service.
     */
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
     * Receives broadcast messages from the player service that are used to update this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts while the service holds another list are dropped, so playback of other
            // lists does not change this screen.
            if (!isPlayingThisPlaylist()) {
                // Not the playlist we are playing
                return;
            }

            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Stopped resets the bar and buttons and blanks a real title, keeping the
                    // no_track placeholder.
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        clearNowPlaying();

                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the upcoming title and the pause button right away.
                    case Preparing:
                        if (null != audioService) {
                            // Make sure we're showing the correct title in the bar
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        clearNowPlaying();

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Playing refreshes the whole bar, which also restarts the progress ticker.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        clearNowPlaying();
                        break;

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so row state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while the seek bar is cached.
                if (null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked when the service is
                // stopped and a real title is already shown.
                if (null != newText && 0 != newText.length()) {
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped
                            && null != statusText && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text.
                String message = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives broadcast messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before playlist is
                // replaced: true when it has no list or its list matches the old local one. It can
                // be true only with a service, so the later audioService call runs only with a
                // non-null service.
                boolean playerIsPlayingForThisList = false;
                if (null != audioService) {
                    Playlist serviceList = audioService.getPlaylist();
                    playerIsPlayingForThisList = null == serviceList || serviceList.isSameAs(playlist);
                }
                // Modes are read before the swap and reapplied, so a loaded file does not override
                // the user's shuffle and repeat choices.
                Playlist.RepeatMode currentRepeatMode = getRepeatModeOrDefault();
                Playlist.PlaylistMode currentPlaylistMode = getPlaylistModeOrDefault();

                Playlist newPlaylist = Audio331251_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // The freshly loaded list is saved back to the file.
                    savePlaylistFile();

                    if (playerIsPlayingForThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateNowPlaying();

                    // A service paused on this list starts the time blinking, as on connection.
                    if (null != audioService && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without saving, since expandPlaylist asked the
                // manager to save after expanding; the refresh indicator stops whether or not a
                // playlist arrived.
                boolean playerIsPlayingForThisList = false;
                if (null != audioService) {
                    Playlist serviceList = audioService.getPlaylist();
                    playerIsPlayingForThisList = null == serviceList || serviceList.isSameAs(playlist);
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatModeOrDefault();
                Playlist.PlaylistMode currentPlaylistMode = getPlaylistModeOrDefault();

                Playlist newPlaylist = Audio331251_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (playerIsPlayingForThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefresh();
            } else if ("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; only ERROR_EXPANDING has an effect,
                // stopping the refresh indicator.
                String status = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (null != status) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; it has to be set before execute.
         */
        Audio331251 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Returns true when any cache record changed, so onPostExecute redraws the list.
            Playlist playlist = activity.playlist;
            boolean modified = false;
            if (null != playlist && null != activity.audioCacheService) {
                // With fromSDCard false every downloaded record counts as missing, since the file
                // check requires it.
                boolean fromSDCard = CacheSettings.isSdCardEnabled();
                boolean download = CacheSettings.isDownloadEnabled();

                if (null != activity.audioService) {
                    // playerActive limits the play-state updates below to the service's own list.
                    boolean playerActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playerActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentTrack);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is not found, or with
                                // SD-card use off, loses the flag.
                                if (cacheItem.downloaded) {
                                    // Marked downloaded, but the file may be gone
                                    if (!(fromSDCard && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (fromSDCard && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState edgeState = cacheItem.state;
                                // Queued items start downloading once downloads are enabled;
                                // PLAYING or STREAMING records not belonging to the player's
                                // current track become STOPPED.
                                if (download && edgeState == CacheItem.CacheState.QUEUED) {
                                    // Downloads are enabled now, start the queued one.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((edgeState == CacheItem.CacheState.PLAYING || edgeState == CacheItem.CacheState.STREAMING)
                                        && (!playerActive || !isCurrent)) {
                                    // No longer being played or streamed
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other player state it is left alone.
                            if (playerActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                } else {
                    // The player isn't bound, only check the downloaded state.
                    int length = activity.playlist.size();
                    // Same downloaded-flag checks as above without play states; records that need
                    // no change are skipped with continue so modified is set only for real
                    // changes.
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (fromSDCard && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Marked downloaded, but the file is gone
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fromSDCard && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                if (null != activity.playlist) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object object) {
            Boolean modified = (Boolean) object;
            // Cancelled tasks and unchanged results leave the list as it is.
            if (!isCancelled() && modified && null != activity.recyclerView) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
