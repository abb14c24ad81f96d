/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives playback by sending intents to a bound AudioService. The playlist
 * comes either straight from resource arrays or, when expandable, from
 * Audio329000_PlaylistManager, which loads, expands and saves it as JSON and reports back through
 * local broadcasts. onStart binds AudioService and AudioCacheService and registers the broadcast
 * receivers, and onStop unbinds and unregisters them, so every service-dependent path must
 * tolerate a null audioService. The playlist field is shared with the service: connection and load
 * callbacks hand it over or adopt the service's instance, so current index and modes stay in step.
 * A context menu per row offers track info, sharing, ringtone-style actions behind a permission
 * chain, and cache or download actions.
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
import com.mivorio.dev704580.app802972.CacheItem.CacheState;
import com.mivorio.dev704580.app802972.Playlist.PlaylistBuilder;
import com.mivorio.dev704580.app802972.Playlist.PlaylistKind;
import com.mivorio.dev704580.app802972.Playlist.RepeatMode;
import com.mivorio.dev704580.app802972.Playlist.PlaylistMode;
import com.mivorio.dev704580.app802972.Playlist.AdvanceReason;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the transport buttons and for the adapter's row taps and
 * long presses, so all of them arrive in onClick, onItemClick and onCreateContextMenu below.
 */
public class Audio329000 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; no other shown method
     * reads it.
     */
    private boolean retainingConfig;

    // playlist management
    private Playlist playlist;
    /**
     * The adapter is created lazily by refreshAdapter and afterwards only repointed with
     * setPlaylist, so code that casts getAdapter() to PlaylistAdapter must allow for null before
     * the first playlist arrives.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // playback controls
    private SeekBar seekBar;
    /**
     * View references looked up on first use by the setXxxText helpers; currentTimeView is also
     * what the pause blinker hides and shows.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop and after a track is started so the next setTrackTitle looks the view up
     * again; refreshPlaybackUi also treats a null here as a reason to rewrite the title.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // service management
    private AudioService audioService;
    /**
     * Each receiver is registered with the LocalBroadcastManager in onStart only when its field is
     * null, and unregistered and nulled in onStop, so the fields double as the "registered" flags.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Together these keep onStart from binding twice: onStart and playTrackAt set
     * bindingInProgress, onServiceConnected sets serviceBound, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    private AudioCacheService audioCacheService;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHelper dialogTask;
    /**
     * Cancelled and dropped in onStop so a running scan does not outlive the stop.
     */
    private PlaylistCacheTask cacheTask;

    // track info
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, held in fields so onSaveInstanceState can persist them
     * and onPrepareDialog can redraw the dialog after recreation; trackInfoScrollY is the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as a Parcelable so a
     * recreated activity knows a fetch was under way and loads the playlist with a maximum age of
     * zero.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info loader, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info request reported an error; isNewTrackInfo compares
     * against it so that URI is not requested again and empty stream info is shown instead.
     */
    volatile String lastBadHtml;

    // control panel management
    private boolean playlistExpandable;
    /**
     * With playlistExpandable above, needRefreshAction decides whether the refresh item survives
     * onCreateOptionsMenu; startProgressWhenReady records a request to animate refresh made before
     * that menu item exists, and is consumed once the menu is built.
     */
    private boolean needRefreshAction, startProgressWhenReady;
    /**
     * When set, playback of track 0 starts as soon as both the service and a playlist are
     * available; onCreate clears it and each consumer resets it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Null until the options menu is built, and null whenever the refresh item was removed; both
     * animation helpers check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 is visible; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, kept even when no view exists so it can be saved and
     * restored, and compared against the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * These flags gate both the context-menu entries and the matching handler branches; with these
     * values only the share entry is offered.
     */
    private boolean ringtoneEnabled = false, notificationSoundEnabled = false, alarmSoundEnabled = false;
    private boolean shareEnabled = true, shareMenuEnabled = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getNameIndex, and it selects the
     * app name used for fallback share text.
     */
    int themeColorIndex = -1;

    // activity state
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. Whichever of onServiceConnected or refreshAdapter first sees both a playlist
     * and the service consumes it and resets it to -1, so playback is started at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect this fetches the service, refreshes the controls, then reconciles playlists: a
     * service with no tracks is given ours, while a service already holding the same playlist has
     * its instance adopted here so both sides share one current index and mode. Pending autoplay
     * runs last, once the playlists agree.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only wraps a reference; get() can yield null, which is why the steps
            // below check audioService.
            ServiceBinder msb = (ServiceBinder) binder;
            audioService = (AudioService) msb.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Same effect as a Paused broadcast: if the paused playback belongs to this playlist,
            // the elapsed time starts blinking.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none, so this activity's list becomes
                // the one the service will play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // A different playlist in the service is left untouched; only an equivalent
                    // one replaces the local reference, and the adapter is repointed so rows
                    // reflect the service's state.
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
                // An explicit track index from the intent takes precedence over the plain "play
                // first track" request, and both are cleared once honoured.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn after binding because the effective modes can fall back to the
            // service's values.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Every connect points the cache service at "audio_cache.dat" and then calls
            // loadAndMerge with this activity's own cache file name.
            ServiceBinder msb = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) msb.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio329000_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            dialogTask = null;
        }
    };

    /**
     * Alternates on every tick of the blinker; starting from false, the first tick hides the
     * elapsed time and the next shows it again.
     */
    private boolean blinkState = false;
    /**
     * Started when playback pauses and stopped by stopBlink, which also forces the time visible so
     * it cannot be left hidden mid-cycle.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the position once a second; it reposts itself only while the service reports playing,
     * so the loop ends on its own after pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // After onStop nulls seekBar, a still-queued run does nothing and does not repost.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar's view queue rather than on the handler.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio329000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout resource to the base class's content-setup step.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order: inflate the control stub and wire its buttons, set up the list, restore saved dialog
     * and status state, capture autoplay from the intent, then either request the playlist from
     * the manager or build it from resources, and finally set up volume keys, the ad and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio329000_activity_title);

        // The controls layout is inflated into the stub at runtime; -1 is View.NO_ID, so the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsInflated = controlsStub.inflate();
            if (controlsInflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is optional in the layout; the ones present route clicks to onClick, which
        // dispatches on view id.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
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

        // initialise playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row changes never resize the RecyclerView itself, which lets it skip relayout on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value already set is kept.
        if (themeColorIndex == -1) {
            themeColorIndex = AppInfo.getNameIndex(this);
        }

        // Becomes true when a track-info fetch was in progress before recreation, which later
        // forces a fresh playlist load.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match onSaveInstanceState exactly, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            // The restored title is shown immediately; the controls stub has already been inflated
            // above, so the title view exists.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restores the refresh-menu state so a spinner running before rotation restarts once
            // the new menu is built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only on a fresh start, so a recreated activity does not replay the launcher's autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // When the manager is idle, this activity decides where the playlist comes from; when it
        // is already loading or expanding, no new request is sent and the pending result will
        // arrive by broadcast.
        if (!Audio329000_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio329000_track_types, R.array.Audio329000_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, is the oldest saved playlist the
                // manager is asked to accept.
                long maxAge = 24 * 60 * 60 * 1000;
                // A visible or in-progress track-info dialog forces a maximum age of 0 for this
                // load.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so no broadcast round trip is needed and the adapter can be filled right away.
                PlaylistBuilder expander = new PlaylistBuilder(this);
                expander.id = "Audio329000/playlist_2";
                expander = expander.addTracks(this, R.array.Audio329000_track_files, R.array.Audio329000_track_titles, R.array.Audio329000_track_descriptions, R.array.Audio329000_track_types);
                expander.kind = PlaylistKind.AUTOMATIC;
                // Modes come from saved preferences first, so the user's last shuffle and repeat
                // choice applies to the new list.
                expander.playlistMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // Expandability is recomputed only on a fresh start; on recreation the saved values
            // restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio329000_track_types, R.array.Audio329000_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet, so this normally just sets startProgressWhenReady for
            // onCreateOptionsMenu.
            if (Audio329000_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time in lastRotation.
        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * toolbarSwatchColor is the controls background from the last swatch; themeColor tints active
     * controls and toolbarAccentColor is a dimmed variant used for inactive shuffle and repeat
     * indicators.
     */
    private int toolbarSwatchColor;
    private int themeColor = -536870913;
    private int toolbarAccentColor = -536870913;

    /**
     * Resolves the foreground colour and tints every control: transport buttons, title and times
     * get themeColor, while shuffle and repeat get the accent. Because opaque white as an ARGB int
     * is also -1, passing white takes the theme path.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(Audio329000.this, R.attr.toolbar_theme);
            if (theme != 0) {
                final Context themedContext = ThemeUtils.getThemedContext(Audio329000.this, theme);
                themeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            themeColor = color;
        }

        // Falls back to the undimmed colour when no toolbar theme attribute resolves.
        toolbarAccentColor = themeColor;

        int theme = ThemeUtils.getThemeResId(Audio329000.this, R.attr.toolbar_theme);
        if (theme != 0) {
            final Context themedContext = ThemeUtils.getThemedContext(Audio329000.this, theme);
            toolbarAccentColor = ThemeUtils.getDimmedColor(themedContext, themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in their inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to themeColor when the mode is on.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(themeColor);
        }

    }

    /**
     * Called with the toolbar's palette colours; a swatch of -1 leaves the controls background
     * unchanged but still reapplies the text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read here so a preference change made while stopped takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to AudioService
        if (!serviceBound && !bindingInProgress) {
            // The flag is set before bindService so a second onStart before the connection
            // callback does not bind again.
            bindingInProgress = true;
            // The START action with player type 0 is the binding intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound independently of playback; its connection only sets
        // cacheServiceBound and loads the cache files.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // set up receiver for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // Playback broadcasts this activity reacts to; AudioServiceReceiver ignores them all
            // unless the service is playing this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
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

        // Results from SetRingtoneService, which applyThemeColors starts.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Every reply the playlist manager can send about loading, expanding, saving or failing.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state until the service connects; onServiceConnected refreshes again with
        // real playback data.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return; the manager's stored status decides
        // whether to expand again or to reload the saved copy, accepting one that is up to a day
        // old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio329000_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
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
        // Persists scroll position, player state and current index to this activity's preferences,
        // so list position survives even without onSaveInstanceState.
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saved on every stop so a later load can find the current list; skipped while the manager
        // already reports a save or expansion in progress.
        if (playlistExpandable) {
            if (!Audio329000_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The scan reads activity fields from a background thread, so it is cancelled before the
        // services it uses are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags reset so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregistered here to match the registration in onStart; nulling the field lets onStart
        // register a new instance.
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

        // Nulling these forces fresh lookups after restart, and a null seekBar makes any queued
        // progressUpdater run do nothing.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops a pending info fetch so its callback does not show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being carried across a configuration change; onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending, so onCreate's null check tells the two cases
        // apart.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These three let onCreate rebuild the refresh-menu state without asking the manager
        // again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // region Expanding playlist

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays. The track-less
        // shell built here carries the id, kind, modes and owner, and is handed over through the
        // manager's static holder rather than the intent. The result arrives as a
        // PLAYLIST_EXPANDED broadcast, whose handler reads getCurrentPlaylist().
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio329000_PlaylistManager.class);
        PlaylistBuilder expander = new PlaylistBuilder(this);
        expander.id = "Audio329000/playlist_2";
        expander.kind = PlaylistKind.AUTOMATIC;
        expander.playlistMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        // No tracks are added to this shell; the manager fills them from the resource ids passed
        // as extras.
        Playlist temp = expander.build();
        Audio329000_PlaylistManager.setCurrentPlaylist(temp);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio329000_track_files);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio329000_track_titles);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio329000_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio329000_track_types);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio329000_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Stopped again by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    // endregion
    // region onCreate() support methods

    private void refreshAdapter() {
        // Shows the current playlist, restores the saved scroll position, then consumes any
        // pending autoplay. The autoplay only starts playback when the service is stopped or
        // paused on a different playlist, so a paused track of this same playlist is not
        // restarted; the pending request is cleared either way.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist so the list keeps its
        // adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio329000));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index saved by saveListState, 0 when none was saved.
        restoreListScroll();
        // Without a bound service the pending autoplay stays set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: service paused on this playlist gives isPaused true and matchesPlaylist
                // true, so nothing plays but the index is still reset to -1.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchesPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matchesPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !matchesPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // endregion
    // region ItemClickListener

    @Override
    public final void onItemClick(int index) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
    }

    // endregion
    // region Playing

    private void playTrackAt(int index) {
        // Moves the local cursor, then hands the whole playlist to the service and sends its play
        // action with TRACK_INDEX through startService, so playback continues as a started service
        // after unbinding. Without an item at that index or a connected service, only the local
        // cursor moves.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
                startService(intent);
                // A null view makes refreshPlaybackUi rewrite the title for the new track.
                trackTitleView = null; // force user interface refresh
                // After a disconnect, the same intent is used to bind again and the connection
                // callback refreshes the UI; while bound the refresh happens now.
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * per-activity file used for list scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then saves it; because the
     * saved value is read first by getEffectiveRepeatMode, it wins over the playlist's own mode
     * from then on.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's, shuffling each when turning
     * shuffle on, then redraws the icon, saves the choice and shows the message.
     */
    private void setShuffleMode(PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                // When both fields hold the same object, the local shuffle above already reordered
                // it and hasSameOrder is true, so it is not shuffled a second time.
                boolean actuallyShuffle = true;
                if (playlist != null) {
                    actuallyShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (actuallyShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The saved preference always comes first, and because the loader defaults to OFF when nothing
     * is stored, the playlist, service and OFF fallbacks are reached only when getPrefs returns
     * null.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as the repeat mode, with SEQUENTIAL as the final default.
     */
    private PlaylistMode getEffectiveShuffleMode() {
        PlaylistMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlaylistMode();
                } else {
                    shuffleMode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a current
            // RepeatMode constant.
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return mode;
    }

    private PlaylistMode loadSavedShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same lookup for PLAYLIST_MODE; an unknown stored name throws.
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    // endregion
    // region Restoring state

    private void restoreListScroll() {
        // Reads this activity's own preferences file; a missing listIndex scrolls to the top.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row along with the playlist's player state and current index;
     * -1, meaning no row is fully visible (for example an empty list), is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private int lastRotation = -1;

    // endregion
    // region Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu from the current flags: share is either pinned as an action or
        // removed, and refresh is kept only when needRefreshAction is set. A refresh animation
        // requested before the menu existed starts here, now that the item can be expanded.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat radio items matching the effective modes, so the menu
        // reflects changes made with the indicator buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getEffectiveShuffleMode();

                // Defaults to "off" if the mode matches no case.
                int id = R.id.shuffle_mode_off;
                switch (mode) {
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;

                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getEffectiveRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the base class also gets the item; the final return passes
        // unhandled items to super.
        boolean handled;
        switch (item.getItemId()) {
            // Always shows a toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position is saved first so refreshAdapter can scroll back to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            // Repeat changes need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            // Share text precedence: the service's now-playing text unless it is the no_track
            // placeholder, plus the stream URI for remote items; otherwise the local current item
            // formatted by buildNowPlayingText; and the app name when both are empty.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when nothing is loaded in the service but the list has a current row.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Both shuffle items apply the mode and then still pass the item on to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop is sent as an intent, so it reaches the service's start handler rather than a
            // direct method call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Formats an item for sharing. Example: title "Intro", album "Live", artist "Trio", no year
     * gives "Intro (Live, Trio)"; a remote item then gets a space and its URI appended; a blank
     * title falls back to the URI alone. The result is always passed through the listening_to
     * format string.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            nowPlayingText = currentItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, and the present parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    String temp = nowPlayingText + " (";
                    if (hasAlbum || hasArtist || hasYear) {
                        if (hasAlbum) {
                            temp += album;
                            if (hasArtist) {
                                temp += ", ";
                                temp += artist;
                            }
                            if (hasYear) {
                                temp += ", ";
                                temp += year;
                            }
                        } else if (hasArtist) {
                            temp += artist;
                            if (hasYear) {
                                temp += ", ";
                                temp += year;
                            }
                        } else if (hasYear) {
                            temp += year;
                        }
                    }
                    temp += ")";
                    nowPlayingText = temp;
                }
                // Local tracks never expose their URI in the shared text.
                if (currentItem.isRemote()) {
                    String temp = nowPlayingText;
                    if (nowPlayingText.length() > 0) {
                        temp += " ";
                    }
                    temp += currentItem.uri;
                    nowPlayingText = temp;
                }
            } else {
                // With no title, the URI is used alone.
                nowPlayingText = "";
                String audioFile = currentItem.uri;
                if (audioFile != null && audioFile.length() > 0) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    // endregion
    // region Selection

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist equivalent to ours, whether or not audio is
        // actually playing; it gates broadcast handling, the seek bar and prev/next routing.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    // endregion
    // region ContextMenuListener

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group selects the action; group 6 is
        // track info, groups 1 to 4 use the constants below, and addTrackActions adds further
        // groups that onContextItemSelected dispatches.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
            addTrackActions(menu, position, item);
        }
    }

    /**
     * These group ids are also the permission request codes 1 to 3 that carry a ringtone,
     * notification or alarm action through the permission flow.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A -1 item id does not carry a row position, so the item goes to the base class.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        final int group = item.getGroupId();
        // Group 6, track info, is handled in the else branch; groups 1 to 4 return early, and the
        // remaining groups fall through to the second switch.
        if (group != 6) {
            switch (group) {
                // Sharing a row formats that row's item rather than what is playing, with the same
                // app-name fallback as the options-menu share.
                case SHARE_GROUP: {
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                // When settings can already be written, this goes straight to the storage check;
                // otherwise it first asks for write-settings access, and onActivityResult
                // continues with the storage step.
                case RINGTONE_GROUP: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    return true;
                }
                case NOTIFICATION_SOUND_GROUP:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    return true;

                case ALARM_SOUND_GROUP: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    return true;
                }
            }
        } else {
            // Stores the row and shows progress dialog 3; the fetch itself is started by
            // onPrepareDialog for that dialog.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    pendingTrackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Groups from addTrackActions: 19 deletes the cached copy, 18 resets saved progress, 17
        // and 16 stop or pause the current track, 14 and 15 play, 13 cancels a download, 12
        // downloads, and 11 downloads and then plays.
        int requestCode;
        PendingIntent pendingIntent;
        switch (group) {
            // Uses the bound cache service when available, otherwise sends the DELETE action as an
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Resetting the current track of the playing playlist also seeks it to 0; any other
            // row only has its stored progress zeroed, and only when the cache service is bound.
            // The list is redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean servicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean serviceTrack = playlist.isCurrentIndex(index);
                    boolean stop = false;
                    if (servicePlaylist && serviceTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                        }
                        stop = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(index), 0);
                            stop = true;
                        }
                    }
                    if (stop) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Acts only when the row is the current track of the playlist the service is playing;
            // for any other row the selection is ignored.
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Same guard as stop: pause is sent only for the current track of the service's
            // playlist.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 15:
                playTrackAt(index);
                break;

            case 14:
                playTrackAt(index);
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                break;

            // Live streams and non-downloadable items are skipped; the intent path asks for no
            // autoplay after download.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

            // Builds a PendingIntent that plays this row in AudioService and passes it to the
            // download, so playback starts when the download completes. The play intent carries
            // the track index, player type, playlist id, manager action prefix, title, and a
            // second PendingIntent that runs the manager's load of the playlist JSON.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(), so the play and load intents are not merged
                                // into one PendingIntent by the system.
                                requestCode = RequestCodes.next();
                                Playlist tempPlaylist = playlist;
                                String itemTitle = selectedItem.title;
                                Intent playbackIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null, this, AudioService.class);
                                playbackIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
                                playbackIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                                if (tempPlaylist != null) {
                                    playbackIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", tempPlaylist.id);
                                }
                                playbackIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX", Audio329000_PlaylistManager.getActionPrefix());
                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playbackIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", itemTitle);
                                }
                                // intent that loads the playlist for the playback service
                                Intent loadIntent = Audio329000_PlaylistManager.createLoadIntent(this, "Audio329000_playlist.json");
                                playbackIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                                // PendingIntent.getService with flags 0 normally returns an
                                // instance; the toast covers the null case.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every branch of the second switch except default counts as handled.
        return true;
    }

    /**
     * Hold the pending action (1 to 3) and row across the asynchronous permission dialogs and the
     * settings screen; every exit path resets them to -1.
     */
    private int pendingPermissionRequest = -1, pendingPermissionCode = -1;

    /**
     * Runs the ringtone-style action once external storage can be written: immediately when the
     * permission is already granted, otherwise after a rationale or the system prompt, with the
     * result routed through onRequestPermissionsResult by request code.
     */
    private void requestStoragePermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier denial; the dialog's OK then
            // requests the permission with the saved request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio329000.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface thisDialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4).
            switch (requestCode) {
                case 1:
                    applyThemeColors(index, 1);
                    break;
                case 2:
                    applyThemeColors(index, 2);
                    break;
                case 3:
                    applyThemeColors(index, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * an outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener rationaleDialogClickListener, DialogInterface.OnCancelListener rationaleDialogCancelListener) {
        AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(this);
        permissionDialogBuilder.setMessage(rationale);
        permissionDialogBuilder.setPositiveButton(android.R.string.ok, rationaleDialogClickListener);
        permissionDialogBuilder.setNegativeButton(android.R.string.cancel, rationaleDialogClickListener);
        permissionDialogBuilder.setOnCancelListener(rationaleDialogCancelListener);
        AlertDialog permissionDialog = permissionDialogBuilder.create();
        permissionDialog.show();
    }

    /**
     * Routes each granted result to the same type mapping as requestStoragePermission, using the
     * row saved in pendingPermissionCode; a denial does nothing. The pending fields are cleared
     * afterwards for every request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyThemeColors(pendingPermissionCode, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyThemeColors(pendingPermissionCode, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applyThemeColors(pendingPermissionCode, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Shows a rationale, and OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult picks the flow up again from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = index;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface thisDialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Write-settings access is a runtime grant only from API 23; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // region Track information

    private void fetchTrackInfo(final AudioItem item, final StreamInfo result) {
        // Formats a stream-info result into the dialog fields and shows dialog 2. The task fields
        // are cleared at once, and the rest is posted to the handler so dialog work runs on the
        // main thread. A null result, or the StreamInfo.empty() instance compared by reference,
        // shows only the title and description.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is appended under the item title after two line
                        // separators.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineSeparator + lineSeparator
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status reads online for any non-zero status value, followed by current,
                        // unique, peak and maximum listener counts and bitrate, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Streams have no tag data, so these sections are hidden by onPrepareDialog.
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
     * False for a null path and for the URI of the last failed request, which makes the caller
     * show empty info instead of retrying.
     */
    private boolean isNewTrackInfo(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Asset paths are relative to the playlist's folder: folder "audio" and uri "a.mp3" give
     * "audio/a.mp3"; a null or empty folder leaves the URI unchanged.
     */
    private String getAudioFilePath(AudioItem audioItem) {
        String assetPath = audioItem.uri;
        String folder = playlist != null ? playlist.folder : null;
        if (folder != null && !"".equals(folder)) {
            assetPath = folder + "/" + assetPath;
        }
        return assetPath;
    }

    // endregion
    // region Dialogs

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track-info view and 3 an indeterminate progress dialog. Each
        // is dropped with removeDialog rather than dismissed, so the next showDialog builds it
        // again through this method.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio329000.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and clears the pending item so a
                // late callback finds no task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each showing: for dialog 2 it fills the info view from the fields, and for
     * dialog 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty title shows the track_has_no_title string instead.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section (artist, album, year, stream status, description) has a
                // heading, a divider and a text view that are shown together when the value is
                // non-empty and hidden with GONE otherwise, so no empty headings appear.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // Posted so the scroll runs after the view has been laid out; scrolling
                        // before layout would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
            }
        } else if (id == 3) {
            // A null pending item means there is nothing to fetch, and the progress dialog is
            // removed.
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;
                // Live streams ask StreamInfoTask for server metadata unless this URI failed
                // before; the failure callback records the URI in lastBadHtml.
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                fetchTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                lastBadHtml = uri;
                            }
                        };
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        trackInfoTask = loader;
                        loader.execute(audioItem.uri);
                    } else {
                        // A URI that failed before shows the title and description with empty
                        // stream info.
                        fetchTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    // Tagged files are read by AssetInfoTask for bundled assets or LocalInfoTask
                    // for other URIs; both report to this callback, which fills the tag fields and
                    // shows dialog 2.
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // The dialog shows the track's tags; a track that can't be read shows
                            // them empty.
                            removeDialog(3);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = audioItem.title;
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask asyncTask = new AssetInfoTask(callback);
                        trackInfoTask = asyncTask;
                        try {
                            // Assets are opened by folder-relative path; an IOException such as a
                            // missing asset falls back to the empty-info dialog, posted so it runs
                            // after this prepare call returns.
                            String path = getAudioFilePath(audioItem);
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            asyncTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        fetchTrackInfo(audioItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask asyncTask = new LocalInfoTask(callback);
                        trackInfoTask = asyncTask;
                        asyncTask.execute(audioItem.uri);
                    }
                }
            } else {
                // Removal is posted so it happens after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // endregion
    // region Activity result and permission handling

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen: with access granted and an action still pending
        // the flow continues to the storage permission, otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // endregion
    // region Ringtone support

    private boolean hasPhoneService() {
        // Assumes telephony when no TelephonyManager is available; only PHONE_TYPE_NONE reports
        // false.
        boolean answer = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // no telephony on this device
                answer = false;
            }
        }

        return answer;
    }

    /**
     * Sends the selected track to SetRingtoneService as a ringtone, notification or alarm sound of
     * the given RingtoneManager type, along with the playlist folder; each failed precondition
     * shows a toast instead. Example: index 5 on a three-track playlist fails isValidIndex and
     * shows "could not get selected item".
     */
    private void applyThemeColors(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    // Live streams cannot be used as sounds; the toast names the requested sound
                    // type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type requires it.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only 1, 2 or 4, so the default branch throws only for an unexpected type.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeLabel = null;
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
     * Only the fully mounted state counts; read-only media is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    // endregion
    // region PlaylistManagerReceiver

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the manager's replies. For both LOADED and EXPANDED, whether the service was
         * playing our old list is computed before the field is replaced, because afterwards
         * isSameAs would compare against the new list. NOT_LOADED falls back to expanding from
         * resources, and PLAYLIST_SAVED needs no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentPlaylistInService = false;
            RepeatMode repeatMode;
            PlaylistMode shuffleMode;
            Playlist tempPlaylist;
            if ("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                currentPlaylistInService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                // The manager passes the playlist through its static holder rather than in the
                // intent.
                tempPlaylist = Audio329000_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    // Saved modes are reapplied because a stored or expanded list may carry
                    // different ones.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // applyPlaylistToService compares against this.playlist, so the field must
                    // already hold the new list when it runs.
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    // The loaded copy is written back at once.
                    savePlaylist();
                    // The service is repointed only if it had no playlist or was playing our
                    // previous one, so another activity's playback is not replaced.
                    if (currentPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the blink if the service is paused on this playlist.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as LOADED, without saving, since the manager was asked to
                // save after expanding; the refresh animation stops even when no playlist came
                // back.
                currentPlaylistInService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();
                tempPlaylist = Audio329000_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());
                    if (currentPlaylistInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a handler, which stops the refresh animation;
                // PlaylistStatus.valueOf throws on a name it does not know.
                String error = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // endregion
    // region AudioServiceReceiver

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service holds this playlist, so playback started
         * elsewhere does not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException if the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                PlaybackState newState = PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Playing reloads the seek bar, duration and title, shows pause and stops any
                    // blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped resets the seek bar and time and clears the title unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's text and the pause button before audio
                    // starts, with position reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Every state change redraws all rows so per-row playback indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. Non-empty text arriving while the
                // service is stopped blanks the title when one other than the placeholder is
                // already shown.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // endregion
    // region SetRingtoneReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // endregion
    // region AudioCacheServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // endregion
    // region View.OnClickListener

    @Override
    public void onClick(View view) {
        // Play sends the playlist's current index, or 0 with no playlist. Previous and next go
        // through the service only while it plays this playlist; otherwise they move the local
        // cursor and redraw rows without starting playback. The indicator buttons toggle shuffle
        // and cycle repeat.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service always receives this activity's playlist before play, so play after
                // browsing another list switches the service back.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying guarantees audioService is non-null here.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            PlaylistMode mode = getEffectiveShuffleMode();
            if (mode == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new mode.
            RepeatMode mode = getEffectiveRepeatMode();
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
            }

        }
    }

    // endregion
    // region Ui helper methods

    private Toast toast = null;

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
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

    // region Refresh animation

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // remembered in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any remembered request too, so a later menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // endregion
    // region Playback controls

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls are shown only while the service holds this playlist; otherwise every
            // control goes back to the idle "no track" state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached or no real title
                    // has been shown yet, so text pushed by broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 is shown as 0:00.
                    int position = audioService.getCurrentPosition();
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
                    // Starts the once-a-second poll only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh; drags seek the service only while it
                // still plays this playlist, though the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the updater's own setProgress calls arrive with
                        // fromUser false and cause no seek.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // endregion
    // region Playlist support

    private void requestPlaylistLoad(long maxAge) {
        // Asks the manager for the saved JSON playlist no older than maxAge milliseconds; the
        // answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.action.LOAD", null,
                this, Audio329000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio329000_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static holder, set before the SAVE intent is
     * sent, while the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.action.SAVE", null,
                this, Audio329000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio329000_playlist.json");
        Audio329000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // endregion
    // region Playback ui

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only when playing is true and the
        // service holds this playlist.
        boolean show = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Shuffle on keeps the current drawable and switches to the active tint; any other mode resets
     * the drawable and uses the dimmed accent.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in its own drawable; ALL_TRACKS uses the plain repeat drawable and ends
     * tinted with themeColor, the same active tint; OFF and unknown modes use the dimmed accent.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Lazy lookup; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded before the view check, so the title is saved and restored even when
     * no view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only acts when the time view is cached, and leaves it visible because the blinker may stop
     * during a hidden phase.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // endregion
    // endregion
    // region PlaylistCacheTask

    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads its fields directly from the worker
         * thread.
         */
        Audio329000 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When storage is unavailable, fileExists is false for every row, so each
                // downloaded record is marked not downloaded.
                boolean updateExisting = CacheSettings.isStorageAvailable();
                boolean startDownloads = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean matchesServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for its
                    // current item.
                    AudioItem currentItem = matchesServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String path;
                    for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.uri;
                            boolean matchesItem = audioItem.matches(currentItem);
                            // Only rows the cache service tracks are reconciled; playback status
                            // below is applied to any row.
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // Example: a record marked downloaded whose file has been deleted
                                // is flipped to not downloaded; a record in state DOWNLOADED but
                                // not flagged is flagged if its file exists and reset to NONE if
                                // not.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = updateExisting && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = updateExisting && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when CacheSettings allows downloads,
                                // and never for live streams.
                                if (startDownloads && cacheState == CacheState.QUEUED) {
                                    if (audioItem != null && audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheState.PLAYING
                                    || cacheState == CacheState.STREAMING) {
                                    // A record left in PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    if (!matchesServicePlaylist || !matchesItem) {
                                        activity.audioCacheService.setStatus(path, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's state, which marks the set as changed.
                            if (matchesServicePlaylist) {
                                if (matchesItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(path, CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(path, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    String path;
                    for (int i = 0, count = activity.playlist.size(); i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            path = audioItem.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = updateExisting && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean fileExists = updateExisting && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setDownloaded(path, true);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; rows are redrawn only when the scan changed something and
            // was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // endregion

    private void applyPlaylistToService(Playlist serverPlaylist) {
        // Hands the freshly loaded serverPlaylist to the service while keeping its place. Callers
        // assign playlist before calling, so the isEqualTo check compares the service's list with
        // this same new list. A service playing some other playlist is left alone; otherwise the
        // current index is carried over, the service's player state copied, and the new list
        // installed.
        if (audioService != null && serverPlaylist != null) {
            Playlist tempPlaylist = audioService.getPlaylist();
            if (tempPlaylist != null) {
                Playlist.checkConsistency();
                if (!tempPlaylist.isEqualTo((Object) this.playlist)) {
                    if (!tempPlaylist.isSameAs(serverPlaylist)) {
                        return;
                    }
                    // Example: the old list's index 3 still holds the item the service is playing,
                    // so 3 is kept; if that index is -1 or now holds another item, the service's
                    // item is searched in the new list, first as an item and then by URI.
                    int index = tempPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(tempPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = serverPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = serverPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (serverPlaylist.isValidIndex(index)) {
                        serverPlaylist.setCurrentIndex(index);
                    }
                }
                serverPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all, which then simply receives the
            // new one.
            audioService.setPlaylist(serverPlaylist);
            audioService.startIndex = 0;
        }
    }
}
