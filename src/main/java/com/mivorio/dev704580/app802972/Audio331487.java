/*
 * Shows a playlist of audio tracks defined by resource arrays and drives playback, caching and
 * sound setting by binding to AudioService and AudioCacheService and sending them intents. The
 * playlist is either built at once from the arrays or, when Playlist.isExpandable says so, loaded
 * or expanded by Audio331487_PlaylistManager. The manager passes the result through its static
 * current playlist and announces it with local broadcasts, which PlaylistManagerReceiver turns
 * into a new adapter list and service playlist. Playback news comes back through
 * AudioServiceReceiver, which drops it unless isCurrentPlaylist holds, and through the one-second
 * progressUpdater. onStart binds both services and registers the receivers and onStop undoes these
 * steps, so code that uses the services checks them for null first.
 */
package com.mivorio.dev704580.app802972;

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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list. updateAdapter passes this three times to PlaylistAdapter, so
 * row taps arrive at onItemClick and long presses at onCreateContextMenu.
 */
public class Audio331487 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed showDialog, onCreateDialog, onPrepareDialog and removeDialog calls.
     * Preparing the progress dialog starts the info fetch, and its result fills the fields that
     * TRACK_INFO_DIALOG shows.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int AUDIO_TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * One checker shared by all instances of this screen; isParentReachable passes it this
     * activity and a fixed key.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether updatePlayerUi and
     * the stop handlers may overwrite the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * can still refer to an unbound service; callers test it for null before each use.
     */
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcasts stay inside this process; this manager registers the receivers in onStart
     * and unregisters them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the first of the service connection or updateAdapter to run plays track 0 and
     * clears the flag; onCreate starts it as false.
     */
    private boolean startPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. onServiceConnected or updateAdapter consumes it once and resets it to -1.
     */
    private int autoPlayIndex = -1;
    private Playlist playlist;
    private CacheConnectionHelper setupTask;
    /**
     * Cancelled and dropped in onStop, so no cache scan outlives the visible screen.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Refresh menu item, null until onCreateOptionsMenu keeps it; startRefreshing and
     * stopRefreshing act on it only when present.
     */
    private MenuItem refreshItem;
    private boolean showShareItem = true;
    /**
     * Keeps the refresh item in the menu and is set from the expandable check in onCreate.
     * startProgressWhenReady, below it, records a refresh progress request made before the menu
     * existed.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * These flags decide which sound and share entries onCreateContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True when the track arrays need the manager service to load or expand the playlist. In that
     * case onStop saves the playlist, onRestart reloads or re-expands it, and the refresh action
     * exists.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound is set on connection; serviceBinding marks a bindService call still waiting.
     * onStart binds only when both are false, and onStop clears both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Next visibility that the blink runnable applies to the current time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private TextView timeCurrent;
    private TextView timeTotal;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;

    /**
     * One toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * toast already showing instead of queueing a second toast.
     */
    private Toast toast = null;

    // Permission request code (1 ringtone, 2 notification, 3 alarm) and the track it is for.
    private int pendingType = -1;
    /**
     * Both values are set before a permission request and reset to -1 after it is handled, refused
     * or cancelled; onActivityResult resumes only when neither is -1.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Root of the inflated track info layout; onSaveInstanceState reads the scroll view inside it
     * to keep the reading position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up. It is saved with the text fields below so the dialog
     * content can be rebuilt after recreation.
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
     * Last address whose stream info failed with a lasting error; isNewHtml skips fetches for it.
     * It is volatile so a write from the fetch listener is seen by the thread that reads it in
     * isNewHtml.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is parceled into the saved state, and when onCreate
     * finds it non-null that marks a fetch that was in progress.
     */
    AudioItem gettingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Tint for the main controls and time labels, replaced by applyColors from the toolbar theme
     * or the swatch text colour. secondaryColor is a dimmed variant used for inactive indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Background colour from the toolbar swatch, applied to the control bar.
     */
    private int swatchColor;
    /**
     * Stays -1 until onCreate asks AppInfo; share text uses it to look up the app name.
     */
    int appIdentifier = -1;

    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Empty, so nothing runs here when the user leaves the screen by the home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The parent class names come from a resource array rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with this activity and the fixed key string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // A list screen, not a detail screen.
        return false;
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout. onCreate reads the recycler from it without a null check, so
        // the layout must hold it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, then restores saved dialog and refresh state. It then gets the
     * playlist in one of three ways: the manager loads a saved copy, the playlist is built
     * directly from the track arrays, or, while the manager is already busy, the screen waits for
     * its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local flag, separate from the field of the same name. It also becomes true when a
        // track-info fetch was in progress, and then makes the saved playlist load use a maximum
        // age of zero.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio331487_activity_title);

        // The control bar is inflated from a stub. NO_ID leaves the inflated root with its own id,
        // and a failed inflation hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because setPlayPauseVisibility toggles them often;
        // missing buttons stay null and are looked up again later.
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
        // The other controls are only wired to onClick; absent ones are skipped.
        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check here and in later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIdentifier == -1) {
            appIdentifier = AppInfo.getAppId(this);
        }

        // Keys read here match those written in onSaveInstanceState. Missing strings come back
        // null and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle both shows it and stores it again in
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags steer the refresh item and, when the manager is busy, the branch
            // below.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay index, so rotating the screen does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPending = false;
        // While the manager is loading or expanding, the result arrives later as a broadcast;
        // otherwise the playlist is requested or built here.
        if (!Audio331487_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the arrays need expansion is decided from the track types and files.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio331487_track_types,
                    R.array.Audio331487_track_files);
            // Expandable lists start with a load of the saved file. A PLAYLIST_NOT_LOADED answer
            // from the manager falls back to expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist is accepted for a day, unless track info is being restored.
                long maxAge = 86400000;
                if (this.showingTrackInfo ||
                        showingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // A plain list is built at once from four parallel arrays and shown straight away.
                // getShuffleMode and getRepeatMode run while playlist is still null, so the modes
                // come from preferences, then the service, then the defaults.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // Same id as the shell that expandPlaylist builds.
                expander.id = "Audio331487/playlist_23";
                expander = expander
                        .addTracks(this,
                                R.array.Audio331487_track_files,
                                R.array.Audio331487_track_titles,
                                R.array.Audio331487_track_descriptions,
                                R.array.Audio331487_track_types);
                expander.kind = Playlist.PlaylistKind.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                // Installs the adapter and, if the service is already connected, runs any pending
                // autoplay.
                updateAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the values restored
            // above are kept.
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this,
                        R.array.Audio331487_track_types,
                        R.array.Audio331487_track_files);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }
            // An expansion in progress shows the refresh progress, deferred until the menu exists
            // if needed.
            if (Audio331487_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

        // The banner goes into contentAdLayout; onDelayedAdLoad repeats this with the same
        // container.
        AdManager.loadAd(Audio331487.this, layout);

        // The rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Picks the primary tint from sentColor, or from the toolbar theme's text colour when
     * sentColor is -1, and derives the dimmed secondary tint from the theme. Play, pause, prev,
     * next and the title and time labels get the primary colour; the shuffle and repeat indicators
     * get the secondary one. With -1 and no toolbar theme, primaryColor keeps its previous value.
     */
    private void applyColors(int sentColor) {
        // If the sent color is invalid, get the default value.
        if (sentColor == -1) {
            // Get theme.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = sentColor;
        }
        // Without a toolbar theme there is no dimming, so both tints are equal.
        secondaryColor = primaryColor;
        // Get theme.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView image;

        image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with the tint.
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            // Indicators start in the inactive tint; updateShuffleIndicator and
            // updateRepeatIndicator switch them to primaryColor for active modes.
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Called with the toolbar swatch. A swatch other than -1 becomes the control bar background,
     * and the text colour recolours the controls; a text colour of -1 falls back to the theme in
     * applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(textColor);
    }

    /**
     * Binds the playback and cache services and registers the three receivers, each step only when
     * not already done, then paints the player state; onStop undoes these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Start paying attention to broadcasts that are sent by the service.
        // We'll stop paying attention in onStop().

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag is raised before bindService, so a second onStart before the connection
        // arrives does not bind again; the player type extra is 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection sets cacheBound and picks the cache files when it arrives.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop nulls the field after
        // unregistering, so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects this shows the idle state; onServiceConnected calls it again
        // once the service is there.
        updatePlayerUi();
    }

    /**
     * Acts only for expandable lists: the ad is refreshed and the manager's stored status picks
     * the next step. EXPANDED re-runs the expansion, SAVED reloads a copy up to a day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio331487_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;

                loadPlaylist(maxAge);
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
     * Saves the list scroll position and the player state into the activity's own preferences each
     * time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * Reloads the banner into the same container when this hook runs.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(Audio331487.this, layout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache scan, unbinds both services, unregisters the receivers and drops cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Stop paying attention to broadcasts that are sent by the service.
        // They started being sent during onStart().

        if (playlistExpandable && !Audio331487_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist hands the current playlist to the manager before the service connection
            // goes away.
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // Both flags are cleared so the next onStart binds again; audioService itself stays set
        // until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbinding does not call onServiceDisconnected, so the flag is cleared here.
        if (cacheBound) {
            unbindService(cacheConnection);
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

        // Views are dropped so setTrackTitle and updatePlayerUi look them up afresh; with seekBar
        // null, the progress poller stops reposting itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Cancels a running info fetch and forgets the item being fetched; audioService is dropped
     * last before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The item being fetched is saved only when present,
     * and the scroll offset only while the info dialog is showing with its view inflated.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.gettingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.gettingItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when AudioService binds. It takes the service from the binder's reference, whose
        // get may give null, refreshes the UI, reconciles the playlists and then fires any pending
        // autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            final ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && Audio331487.this.isCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                BlinkTimer blinkTimer = Audio331487.this.blinkTimer;
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // An empty service gets this playlist. A service that already holds the same list
            // keeps its own copy, which this screen adopts so the current index and state match. A
            // different list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean sameList = playlist.isSameAs(currentPlaylist);
                    if (sameList) {
                        // Show the service's copy of this playlist.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted copy so the rows reflect the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                // Autoplay from the launching intent wins over startPending; both are cleared so
                // the request fires only once.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPending = false;
                } else if (startPending) {
                    playTrack(0);
                    startPending = false;
                }
            }
            // Indicators are redrawn from the saved or current modes after the handover.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service, selects the shared cache file and then merges this screen's
        // own cache file into it; the current file is set before the merge.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            final ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio331487_cache.dat");
        }

        // Clears the flag and the setup task; audioCacheService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            setupTask = null;
        }
    };

    // Makes the current time blink while playback is paused or stopped.
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Each tick applies blinkVisible and then flips it, so consecutive ticks
                    // alternate between visible and invisible. Nothing happens before the time
                    // label has been found.
                    if (timeCurrent != null) {
                        if (blinkVisible) {
                            timeCurrent.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrent.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time label and reposts itself every
        // 1000 ms while the service is playing. It stops once playback pauses or stops, the
        // service is gone, or onStop has cleared seekBar.
        @Override
        public void run() {
            int pos;

            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar clamps it to its minimum and
                    // the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to expand the track arrays. An empty shell with id, kind, modes and owner
     * goes into the manager's static slot first, then the EXPAND intent carries the four array
     * ids, the file name and the save flag. The result returns as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, which stops the refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistBuilder expander;

        intent = new Intent("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio331487_PlaylistManager.class);
        expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio331487/playlist_23";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shell is installed before startService, so it is in place when the expansion request
        // is handled.
        Audio331487_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331487_track_files);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331487_track_titles);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331487_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331487_track_types);
        // Request that the playlist be saved locally for future use.
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                "Audio331487_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, and
     * restores the scroll position. If the service is connected, it then starts a pending autoplay
     * or startPending request.
     */
    private void updateAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio331487);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist == null) {
        } else {
            if (audioService == null) {
            } else {
                // A request plays only when the service is stopped, or paused on another list, so
                // a paused track of this same list is not replaced. Example: autoPlayIndex 2 with
                // the service paused on this list leaves playback alone but still clears the
                // index.
                if (autoPlayIndex >= 0) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (startPending) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending, the method ends here.
                    return;
                }
                // Reached after either request, whether or not a track was started.
                startPending = false;
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Moves the playlist cursor, then plays the row's item in the service: the playlist is handed
     * over, the PLAY action carries the index, and a fresh bind follows if the service is not
     * bound. Without an adapter item or a service, only the cursor moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is looked up through the adapter, so an index the adapter cannot resolve plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item == null) {
        } else {
            if (audioService == null) {
            } else {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the title view makes updatePlayerUi replace the title with the service's
                // now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Private preferences file that holds the repeat and shuffle modes as enum names. The list
     * state from onPause goes elsewhere, into getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, saves
     * the mode with a synchronous commit and shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Applies a shuffle mode to the local playlist and to the service's playlist, reshuffling each
     * only when switching to SHUFFLE. It then redraws the indicator, saves the mode and shows
     * message when it is non-empty.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        } else {
            pl = null;
        }

        if (pl != null) {
            pl.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // A service list that hasSameOrder with the freshly shuffled local one is left as
                // it is; any other is shuffled on its own.
                if (playlist != null && pl.hasSameOrder(playlist)) {
                } else {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save.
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
     * Order of sources: the saved preference, then the local playlist, then the service, then OFF.
     * getSavedRepeatMode gives null only without a preferences object, because a missing key reads
     * as OFF. So whenever preferences exist, the saved or default value is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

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
     * Same order of sources as getRepeatMode, ending at SEQUENTIAL; a key that was never stored
     * reads as SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = getSavedShuffleMode();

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
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode
     * name.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            shuffleMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls the list to the row saved by saveListState, or to the top when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs == null) {
        } else {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first completely visible row, or 0 when no row is completely visible, together
     * with the playlist's player state and current index, in one committed edit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs == null) {
            } else {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);
                }

                if (playlist != null) {
                    if (editor != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                }

                if (editor != null) {
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the menu and keeps or removes the share and refresh items. If a refresh request
     * arrived before the menu existed, it starts the progress now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            // Get reference to the share item.
            MenuItem shareItem = menu.findItem(R.id.share);

            // Configure this menu for always show.
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Set share icon.
            if (shareItem != null) {
                // Set show as action always.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            // Remove share item.
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // startRefreshing now finds refreshItem, so it clears the deferred flag.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            // Clearing the field stops startRefreshing and stopRefreshing from touching a removed
            // item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem selectIt;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem == null) {
        } else {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu == null) {
            } else {
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    selectIt = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                else
                    selectIt = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                if (selectIt == null) {
                } else {
                    selectIt.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem == null) {
        } else {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu == null) {
            } else {
                Playlist.RepeatMode mode = getRepeatMode();

                // Unknown repeat modes fall into the default branch together with OFF.
                switch (mode) {
                    case OFF:
                    default: {
                        selectIt = repeatSubMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ALL_TRACKS: {
                        selectIt = repeatSubMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    case ONE_TRACK: {
                        selectIt = repeatSubMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                }
                if (selectIt == null) {
                } else {
                    selectIt.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu commands; ok marks an item as consumed. Shuffle choices leave ok false, so they
     * are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;

        switch (item.getItemId()) {
            // Always shows the no-current-track message.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                ok = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion rebuilds the list.
                saveListState();
                ok = true;
                expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            // Repeat choices apply only when a playlist exists; otherwise the superclass gets the
            // item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    ok = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    ok = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    ok = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            // Builds share text from the service's track when it has one: the now-playing text
            // unless empty or no_track, plus the item's uri when remote. Otherwise the local
            // current item goes through describe. An empty result falls back to the app name.
            // Example: now-playing text T with a remote item gives listening_to(T), a space and
            // its uri.
            case R.id.share: {
                String description = "";

                if (audioService != null && audioService.hasTrack()) {
                    String message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, message);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem == null || !currentItem.isRemote()) {
                    } else {
                        if (description.length() > 0) description += " ";
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describe(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);

                ok = true;
                break;
            }
            // Sends STOP to the service when there is one; the item counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                ok = true;
                break;
            }
        }
        if (ok) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and the local playlist both exist and isSameAs says they are one
     * list; UI updates, broadcast handling and prev/next routing depend on it.
     */
    private boolean isCurrentPlaylist() {
        if (audioService == null || playlist == null ||
                !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Offers actions for one row: the group id encodes the action and the item id carries the row
     * index, which onContextItemSelected decodes. An invalid index or a missing playlist leaves
     * the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
        } else {
            // Menu groups: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, and the header then shows its
                // title.
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneAllowed && isPhone()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
            // addTrackActions receives the same index and item, and the item may be null here.
            addTrackActions(menu, index, item);
        }
    }

    /**
     * Decodes the menu item: its id is the row index and its group is the action. Groups 1 to 3
     * set sounds after permission checks, 4 shares, 6 opens track info, and 11 to 19 handle
     * downloads, playback and the cache. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // The item must be set before showDialog, because onPrepareDialog reads it
                        // to start the fetch.
                        gettingItem = selectedItem;
                        showDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            }
            case 1: { // Ringtone
                if (ringtoneAllowed) {
                    // With settings writable, the storage check follows directly. Otherwise the
                    // system settings screen comes first and onActivityResult resumes with the
                    // storage step. Groups 1, 2 and 3 map to request types 1, 2 and 3.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: { // Share
                Intent shareIntent = null;

                if (shareAllowed) {
                    if (playlist == null) {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // describe wraps the text in listening_to; the empty check falls back
                            // to the app name.
                            String description = describe(selectedItem);

                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appIdentifier));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download and play: builds a pending PLAY intent for this row with playlist id,
            // manager prefix, title and a nested pending intent that reloads the saved playlist.
            // It then starts the download with it, either on the bound cache service or through a
            // DOWNLOAD intent. Only downloadable items that are not live streams qualify.
            case 11: { // Download and play when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep the two pending
                        // intents distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio331487_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio331487_PlaylistManager.createLoadIntent(this,
                                "Audio331487_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent cache = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                        (Uri)null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", selectedItem.uri);
                                cache.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                cache.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cache);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: { // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Without a bound cache service, the same request is sent as a start
                        // intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent cache = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                    (Uri)null, getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", selectedItem.uri);
                            cache.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                            startService(cache);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download
                // Cancelling needs the bound cache service; without it, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Both listen options start the track in the same way, through playTrack.
            case 14: { // Listen with cache
                playTrack(index);
                break;
            }
            case 15: { // Listen without cache
                playTrack(index);
                break;
            }
            case 16: { // Pause
                if (audioService != null) {
                    // Pause and stop act only on the row that the service is playing from this
                    // same list; other rows are ignored.
                    if (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), (Uri) null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: { // Stop
                if (audioService != null) {
                    if (playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), (Uri) null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Restarts from zero. For the playing row, the service seeks to 0 and the saved
            // progress is reset; for another row, only the saved progress is reset, which needs
            // the cache service. The list redraws when anything changed.
            case 18: { // Play from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getTrackUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getTrackUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete cached file
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Delete runs on the bound cache service, or through a DELETE intent when
                        // it is unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selectedItem.uri);
                        } else {
                            Intent cache = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE",
                                    (Uri)null, getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", selectedItem.uri);
                            startService(cache);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets the sound for a row once storage writing is granted. Without the grant it shows a
     * rationale dialog or asks directly, with type as the request code, and
     * onRequestPermissionsResult finishes the job. With the grant it maps type to the ringtone
     * type at once (1 to 1, 2 to 2, 3 to 4) and clears the pending values.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // pendingType still equals type here, so the request code
                                    // matches the direct request below.
                                    ActivityCompat.requestPermissions(Audio331487.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    break;
                                }
                                default: {
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            // The result arrives later, so the pending values stay set until then.
            return;
        }
        switch (type) {
            case 1: {
                setAudioAs(index, 1);
                break;
            }
            case 2: {
                setAudioAs(index, 2);
                break;
            }
            case 3: {
                setAudioAs(index, 4);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by which; the cancel listener
     * covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Maps request codes 1, 2 and 3 to ringtone types 1, 2 and 4 for the stored row when the first
     * result is granted; other codes go to the superclass. The pending values are cleared after
     * any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Stores the pending action, then asks for confirmation before opening the system screen for
     * this package's write-settings permission. The screen opens with request code 50, which
     * onActivityResult handles.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Fills the info fields from a stream-info result and shows the dialog. The work is posted to
     * the handler so it runs on the main thread whichever thread delivers the result. A null or
     * empty result leaves only the title and description.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        gettingItem = null;

        if (handler == null) {
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);

                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineBreak = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            // Example: title Radio with song Tune gives Radio, two line breaks,
                            // then Tune.
                            trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the remaining lines give listener
                        // counts and bitrate from the result, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineBreak +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) +
                                lineBreak +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineBreak +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineBreak +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Tag fields are cleared so values from an earlier track do not show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Shows the tags that a track-info task read from a bundled or remote track, with the track's
     * title and description; without tags (null) those lines stay empty.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clearing both fields first marks the fetch as finished before the posted UI work runs.
        trackInfoTask = null;
        gettingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
                    trackInfoTitle = item.title;
                    if (info != null) {
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                    } else {
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                    }
                    // The stream statistics are cleared because a tag-based result has none.
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * True for a non-null address that differs from the last one that failed with a lasting error;
     * false sends a live stream straight to an empty result.
     */
    private boolean isNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Builds each managed dialog once; later showDialog calls reuse it until removeDialog, and
     * onPrepareDialog fills it each time. Closing the info dialog by OK or cancel clears
     * showingTrackInfo, so it is not rebuilt after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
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
            case AUDIO_TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the task and removes the dialog, so the next
                                // request builds and prepares it again.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingItem = null;
                                    removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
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
     * Each time the progress dialog is shown, a fetch starts for gettingItem: stream info for live
     * streams, tags from an asset file descriptor for bundled tracks, or tags from the uri
     * otherwise. Results go to one of the showTrackInfo overloads. The info dialog branch copies
     * the saved fields into its view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case AUDIO_TRACK_INFO_PROGRESS_DIALOG: {
                final AudioItem item = gettingItem;
                if (item == null) {
                    if (handler != null) {
                        // Posted instead of run inline, so the removal happens after the current
                        // show completes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(AUDIO_TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // Live streams only ask for Shoutcast metadata when the address is not known to be bad.
                    if (isNewHtml(item.uri)) {
                        // It stays set while the task runs, so it is parceled with the saved
                        // state.
                        gettingItem = item;
                        StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onError(String uri, int code) {
                                // Only these two codes keep the address: they do not change on a retry.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = uri;
                                }
                            }

                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                // The listener passes the item captured here, not the field, which
                                // may be cleared in the meantime.
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask loader = new StreamInfoTask(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[] { item.uri });
                    } else {
                        // A known bad address skips the network and shows only the title and
                        // description.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(listener);
                        trackInfoTask = loader;
                        try {
                            // Assets inside a playlist folder are opened as folder/uri, for
                            // example music/a.mp3 for folder music and uri a.mp3.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String assetName;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetName = playlistFolder + "/" + item.uri;
                            } else {
                                assetName = item.uri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            loader.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            // An unreadable asset falls back to the title and description, posted
                            // like a normal result.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingItem = null;
                            if (handler == null) {
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask loader = new LocalInfoTask(listener);
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                }
                break;
            }
            case TRACK_INFO_DIALOG: {
                // Sections with empty or null values hide their heading, rule and text. Filled
                // ones show them again, since the same dialog view is reused between shows.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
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
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the content
                            // height is known. Only this branch restores the saved offset.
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
                    }
                }
                break;
            }
        }
    }

    /**
     * Request 50 is the write-settings screen. If the permission is now granted, the stored action
     * continues with the storage step; otherwise it is dropped. Only canWriteSettings decides, not
     * the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Treats the device as a phone unless a telephony manager reports PHONE_TYPE_NONE; a missing
     * manager counts as a phone.
     */
    private boolean isPhone() {
        boolean isPhone = true;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    // Ringtone types: 1 ringtone, 2 notification sound, 4 alarm sound.
    private void setAudioAs(int index, int ringtoneType) {
        // Checks in order for mounted external storage, a playlist, a valid row, an item that is
        // not a live stream, and a phone when setting a ringtone; each failure shows a toast. On
        // success it starts SetRingtoneService with the item, the playlist folder and the type,
        // and SetRingtoneReceiver gets the service's broadcasts.
        if (!isStorageMounted()) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        } else if (playlist == null) {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        } else {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(index)) {
                selectedItem = playlist.getItem(index);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneLabel(ringtoneType)), Toast.LENGTH_LONG);
                    toast.show();
                } else if (!isPhone() && ringtoneType == 1) {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    startIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    startIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(startIntent);
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Only types 1, 2 and 4 have labels and any other throws, so callers must pass the mapped
     * ringtone type, not request type 3.
     */
    private String ringtoneLabel(int ringtoneType) {
        String label = "";

        switch (ringtoneType) {
            case 1: {
                label = getString(R.string.ringtone);
                break;
            }
            case 2: {
                label = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage counts as not mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Builds share text: the title, then album, artist and year in that order inside parentheses
     * and separated by commas, then the uri for remote items. Without a title, only the uri is
     * used. Example: title Song, no album, artist Band and year 1999 give Song (Band, 1999). The
     * result is always wrapped in listening_to, even when empty.
     */
    private String describe(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                description = title;

                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Routes control taps: play, pause and stop go to the service as intents. Prev and next use
     * the service when it holds this list and otherwise move the local cursor. The indicators
     * toggle shuffle and cycle the repeat mode.
     */
    @Override
    public void onClick(View view) {
        int id;

        if (view == null) {
        } else {
            id = view.getId();

            if (id == R.id.play) {
                if (audioService == null) {
                } else {
                    // Play hands the local playlist over and starts from its current index, or
                    // from 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), (Uri)null, this,
                            audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX",
                                playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService == null) {
                } else {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService == null) {
                } else {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylist ensures audioService is non-null before it is used here.
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), (Uri)null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not the service's list: only the local cursor moves and the rows redraw;
                    // nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), (Uri)null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the tap turns shuffle off.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle repeat mode: off, one track, all tracks.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }


    private void startRefreshing() {
        // Shows progress by expanding the refresh item's action view. With no item yet, the
        // request waits in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // Start the progress once the refresh item exists.
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        // Also cancels a deferred request, so a later menu build does not start progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the seek bar afresh and shows one of two states. With no service, or with another list
     * playing, the controls reset to idle and the time starts blinking. Otherwise the bar gets the
     * duration and position, the poller starts while playing, drag seeking is wired and play or
     * pause is shown.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylist()) {
                // Turn off UI.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, nothing was shown yet, or
                    // it reads no_track, so a title set by broadcasts stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service is shown as position 0 and 0:00.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTimeTotal(TimeFormatter.format(pos));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // The poller is started only while playing; from then on it reposts itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user drags the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. setProgress calls from the poller and from
                        // broadcasts also reach this listener, but with fromUser false. The label
                        // follows a drag even when isCurrentPlaylist no longer holds, though no
                        // seek is sent then.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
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

                boolean isPlaying = audioService.isPlaying();
                setPlayPauseVisibility(isPlaying);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.action.LOAD",
                (Uri)null, this, Audio331487_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331487_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist passes through the manager's static slot before the SAVE intent starts; the
     * PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.action.SAVE",
                (Uri)null, this, Audio331487_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331487_playlist.json");
        Audio331487_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Of the two buttons, pause shows only while isPlaying is true and this list is the service's;
     * play shows in every other case.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {

        boolean destination;
        destination = false;

        // Only show pause while this playlist is the one playing.
        if (isPlaying && isCurrentPlaylist()) {
            destination = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (destination) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (destination) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * SHUFFLE only re-tints the current image with primaryColor; every other mode restores the
     * shuffle icon in the dimmed tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and unknown modes use the plain icon dimmed, and
     * ALL_TRACKS uses the plain icon in primaryColor. In ALL_TRACKS the second setColorFilter
     * replaces the first, so primaryColor is the colour that shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (mode) {
                case OFF: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatImageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Ignores empty messages, creates the toast once, and afterwards only changes its text.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
        } else {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Finds the label once and ignores the call when the layout has none.
     */
    private void setTimeTotal(String timeString) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeString);
        }
    }

    private void setTimeCurrent(String timeString) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeString);
        }
    }

    /**
     * statusText is updated even without a view, so the saved state and the title checks still see
     * the latest text.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts blinking only after the time label has been found, and shows the label so each cycle
     * begins visible.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            if (timeCurrent != null) {
                blinkTimer.start();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True when the bound cache service maps the name to a file that exists on disk; false without
     * a service or a name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track when it matches.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites playlist already refers to newPlaylist, so the isEqualTo test
        // compares the service's list with the new one. A service list that is neither equal to
        // the new one nor isSameAs it is left alone, and the method returns without handing
        // anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its item still matches the playing item.
                    // Otherwise the playing item is searched for in the new list, first as an item
                    // and then by uri. Example: the service plays X, which now sits at 5, so the
                    // new list's current index becomes 5.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = newPlaylist.indexOf(audioItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that fails isValidIndex leaves the new list's cursor unchanged.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The player state is copied so the new list reflects the service's playback.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Type and title labels for analytics come from a fixed string and the activity title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331487_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Works in the background to reconcile each track's cache entry with the files on disk and
     * with what the service is playing, and returns whether anything changed. onPostExecute then
     * redraws the list. The loop stops early once the task is cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio331487 activity;

        @Override
        protected final Object doInBackground(Object[] notUsed) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used for the
                    // comparison.
                    AudioItem serviceItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isServiceItem = item.matches(serviceItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A downloaded flag is cleared when storage is unavailable or the
                                // file is gone. A DOWNLOADED state without the flag is confirmed
                                // when the file exists, and otherwise reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed. A
                                // PLAYING or STREAMING mark on any track other than the service's
                                // current one becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isServiceItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED when paused. When it is stopped, continue skips
                            // setting the change flag.
                            if (isPlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the downloaded flags are reconciled; entries that
                    // already agree with the disk are skipped by continue.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean boxed as Boolean; a cancelled task leaves the list
            // as it is.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are received and ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No UI to update ringtone.
            } else if ("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR".equals(action)) {
                // No UI to update ringtone.
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Acts on manager broadcasts. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
         * falls back to expansion, and ERROR stops the refresh progress only for expansion errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service takes the loaded playlist when it has none or is already using this one.
                boolean useService = true;
                // && binds tighter than ||, so useService is false when there is no service, or
                // when the service holds a non-null list that differs from the old local playlist.
                // A service with no list counts as usable. This is decided before playlist is
                // replaced.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    useService = false;
                }
                // Keep the current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Saved preferences come first in getRepeatMode and getShuffleMode, so they
                // override whatever modes the loaded file had.
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist pm = Audio331487_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    playlist = pm;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    // syncServicePlaylist may already hand the list over; the useService step
                    // below repeats it when the service was using the old list or none.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted list is written back to the manager right after loading.
                    savePlaylist();

                    if (useService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // A full UI refresh follows because the service may now be on this list.
                    updatePlayerUi();

                    if (audioService != null && Audio331487.this.isCurrentPlaylist() &&
                            audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        BlinkTimer blinkTimer = Audio331487.this.blinkTimer;
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean useService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    useService = false;
                }

                // Keep the current shuffle and repeat settings.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist pm = Audio331487_PlaylistManager.getCurrentPlaylist();
                if (pm != null) {
                    playlist = pm;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (useService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress stops whether or not the manager had a playlist.
                stopRefreshing();
            } else if ("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev704580.app802972.Audio331487.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws on an unknown status name; loading and saving errors
                    // change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:{
                            break;
                        }
                        case ERROR_SAVING:{
                            break;
                        }
                        case ERROR_EXPANDING:{
                            stopRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies playback broadcasts to the controls, but only while the service plays this list.
         * STATE_CHANGED switches the controls per state and redraws the rows, POSITION_CHANGED
         * moves the bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                // Broadcasts about other playlists are ignored.
            } else if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                String mediaStateStr = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on an unknown state name, and a missing state extra makes it
                // throw NullPointerException.
                switch (AudioService.PlaybackState.valueOf(mediaStateStr)) {
                    // Preparing shows pause, zeroes the position and takes the service's
                    // now-playing text as the title.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        setPlayPauseVisibility(true);
                        startBlink();
                        break;
                    }
                    case Paused: {
                        setPlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    }
                    // Stopped looks the bar up again if onStop dropped it and zeroes the position.
                    // It blanks a real title but leaves no_track or null as they are.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        setPlayPauseVisibility(false);
                        startBlink();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows redraw after any state change so the playing row's marks follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. With the service stopped and a real title showing,
                // new text blanks the title instead. Example: after a stop, text Song B arrives
                // while statusText is Song A, so the title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService == null) {
                    } else if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here.
            } else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }
}
