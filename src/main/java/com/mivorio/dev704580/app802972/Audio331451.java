/*
 * Shows a fixed list of audio tracks, defined by parallel resource arrays, with a control bar that
 * drives a bound AudioService by sending it action intents and redraws itself from the service's
 * local broadcasts. onStart binds the player and cache services and registers three
 * LocalBroadcastManager receivers. onStop saves the playlist, unbinds both services and
 * unregisters the receivers, so service updates reach the screen only between those two calls.
 * When Playlist.isExpandable reports expandable tracks, the playlist comes from
 * Audio331451_PlaylistManager through LOAD, EXPAND and SAVE intents answered by PLAYLIST_*
 * broadcasts; otherwise onCreate builds it directly. activePlaylist, the audioService reference
 * and statusText are the state most methods share, and shuffle and repeat modes persist in shared
 * preferences. A per-track context menu opens a track info dialog, starts cache downloads and runs
 * a permission chain for setting a track as a phone sound.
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
 * The activity is its own click listener for the control bar buttons, and receives row clicks and
 * context menu requests from PlaylistAdapter, which is constructed with this activity in
 * refreshAdapter.
 */
public class Audio331451 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" key.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean sEnabled = true;
    /**
     * Set in onCreate from Playlist.isExpandable or restored from the bundle. It decides whether
     * onRestart reloads the playlist and whether onStop asks the manager to save it.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu. A fresh create
     * sets it to the same value as playlistExpandable; a recreated activity restores it from the
     * bundle.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * When true, the next refreshAdapter or player connection plays track 0 and then clears it.
     * onCreate always resets it to false.
     */
    private boolean playFirstPending;
    /**
     * Non-null only while the inflated options menu still holds the refresh entry; showRefresh and
     * stopRefresh expand or collapse its action view, and otherwise fall back to
     * startProgressPending.
     */
    private MenuItem refreshItem;

    /**
     * The playlist the adapter shows. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's playlist after a LOAD or EXPAND broadcast, so do not
     * keep older references to it.
     */
    private Playlist activePlaylist;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Assigned in onServiceConnected and cleared only in onDestroy. Almost every control checks it
     * for null and does nothing without it.
     */
    private AudioService audioService;
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists. It is saved in
     * the bundle and compared against the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    private PlaylistCacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;

    private CacheConnectionHelper cacheHelper;

    /**
     * True from onServiceConnected until onStop unbinds or the connection drops.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, so onStart and playTrack do not request a second bind
     * while the first is still connecting; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;

    /**
     * Guards the cache bind in onStart and the unbind in onStop. It turns true only in the cache
     * connection callback.
     */
    private boolean cacheBound;

    /**
     * Looked up again in updatePlaybackUi and nulled in onStop. The position broadcast and
     * progressUpdater skip their work while it is null.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView titleView;
    /**
     * These trackInfo* fields hold the content of the track info dialog. onTrackInfoReady fills
     * them, onPrepareDialog displays them, and the bundle carries them across recreation, so a
     * shown dialog keeps its text and scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info the loader dialog is fetching. The context menu sets it before
     * showDialog, and it is cleared once the result, an I/O error or a cancel arrives. A saved
     * non-null value marks track info as pending in onCreate.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info request failed with code -1 or -3; isNewHtml then
     * answers false for that URI, so the loader shows empty info instead of fetching again.
     * Declared volatile so the write from the listener is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * Set when showRefresh runs before the options menu exists. onCreateOptionsMenu then shows the
     * progress once refreshItem is known. It is saved in the bundle so the deferred request
     * survives recreation.
     */
    private boolean startProgressPending;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm, and -1 for none. Together with
     * pendingTrackIndex it carries the request across the permission dialog and the system
     * settings screen. Every outcome, including cancel, resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated taps on shuffle or repeat replace its
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls before any icon is
     * tinted. themeColor marks an active control, and accentColor marks the shuffle or repeat
     * indicator when its mode is off.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * -1 means not yet looked up; onCreate fetches it once, and the share actions use it to name
     * the app.
     */
    int appInfoId = -1;
    /**
     * Feature switches read by onCreateContextMenu and onContextItemSelected: with these values
     * the ringtone, notification and alarm entries are never added, while both share paths are
     * enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by each blinkTimer run; it decides whether the next run shows or hides the current
     * time text.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the thread that constructs the activity. Track info callbacks post dialog changes
     * through it so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, or -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh launch, or -1 for none. It is consumed
     * once, either in refreshAdapter or in onServiceConnected, whichever runs with the service
     * available.
     */
    private int autoPlayTrack = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A vibrantColor of -1 leaves toolbarColor and the control bar background unchanged. The muted
     * color goes to applyToolbarColors, where -1 again means: take the toolbar theme's text color
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        // Set toolbar color
        LinearLayout trackBar;

        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // The control bar is looked up each time because the view only exists after the stub
            // in onCreate has been inflated.
            trackBar = (LinearLayout)findViewById(R.id.music_controls);
            if (trackBar != null) {
                trackBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(mutedColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331451_activity_title);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent class names come from a string array resource, so navigation targets change without
     * code changes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so the base class sets the content view and toolbar before the lookups below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        long maxAge = 86400000;	// one day, in millisecs
        boolean trackInfoPending;

        setToolbarTitle(R.string.Audio331451_activity_title);
        // The controls live in a ViewStub that must be inflated before play, pause, prev, next and
        // the indicators can be found. setInflatedId(-1) passes View.NO_ID, so the inflated root
        // keeps the id from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields, which setPlayPauseVisible reuses; the
        // other buttons are only wired to this listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imgBtn = (ImageButton)findViewById(R.id.prev);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton)findViewById(R.id.next);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        imgBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so it
        // can skip measuring itself on each change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // layoutManager is kept in a field because saveListState and restoreListScroll read and
        // set the list position through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppId(this);
        }

        // trackInfoPending becomes true when the dialog was showing or a track info fetch was
        // under way. It is used below to pick a max age of 0 for the playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must stay identical to the ones written in onSaveInstanceState,
            // "LastBad7Html" included, or the values restore as null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once so the control bar keeps its text across rotation
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Reads the extra only on a fresh launch, so a rotation with a saved bundle does not start
        // the requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // While the manager is already busy, no new request is sent. The result arrives as a
        // PLAYLIST_* broadcast once onStart has registered playlistReceiver.
        if (Audio331451_PlaylistManager.isLoadingOrExpanding(this)){
            // Either a playlist is being loaded or it is being expanded

            if (savedInstanceState == null) {
                // Determine whether this activity has any expandable tracks
                playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio331451_track_types, R.array.Audio331451_track_files);
                // Only a fresh create recomputes this flag; a recreated activity keeps the values
                // restored above.
                needRefreshAction = playlistExpandable;
            }

            // If a playlist is currently being expanded, then display the progress circle
            if (Audio331451_PlaylistManager.isExpanding(this)) {
                // At this point the menu has not been created, so showRefresh normally only sets
                // startProgressPending for onCreateOptionsMenu.
                showRefresh();
            }
        }
        else {
            // The playlist manager is not currently loading or expanding a playlist.

            // Determine whether this activity has any expandable tracks
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio331451_track_types, R.array.Audio331451_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Example: with no dialog showing or pending, the LOAD request carries 86,400,000
                // ms, one day; if the track info dialog was showing or loading before recreation,
                // it carries 0 instead.
                long delay = (!showingTrackInfo && !trackInfoPending) ? maxAge : 0;

                // Ask the playlist manager to load the saved playlist; it expands it if that fails.
                startLoadPlaylist(delay);
            }
            else {
                // No part of this playlist requires expansion, so just display it

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this);
                // expandPlaylist builds its empty playlist with the same id, so expanded and built
                // playlists share one identity.
                builder.id = "Audio331451/playlist_16";
                // The four arrays are parallel: entry i of files, titles, descriptions and types
                // describes track i. The builder returned by addTracks is the one configured and
                // built below.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks( this, R.array.Audio331451_track_files,
                        R.array.Audio331451_track_titles,
                        R.array.Audio331451_track_descriptions,
                        R.array.Audio331451_track_types);
                trackBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, which read the shared
                // preferences first, so the persisted choice applies to a freshly built playlist.
                trackBuilder.playlistMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                activePlaylist = trackBuilder.build();

                // Display the tracks in the adapter view
                refreshAdapter();
            }
        }

        // The volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content slot; onDelayedAdLoad repeats the same call.
        LinearLayout adSpace = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adSpace);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 applies the theme-derived colors now, before any toolbar swatch arrives
        // through onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    private void applyToolbarColors(int mutedColor) {
        // With -1, themeColor comes from the toolbar theme's text color; if the theme attribute
        // resolves to 0, the previous themeColor is kept.
        if (mutedColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarThemeRes = ThemeUtils.getThemedContext( this, toolbarThemeId);
                themeColor = ThemeUtils.getTextColor( toolbarThemeRes);
            }
        }
        else {
            themeColor = mutedColor;
        }

        // accentColor equals themeColor unless a toolbar theme exists, in which case it is the
        // dimmed variant that ThemeUtils derives from themeColor.
        accentColor = themeColor;
        int toolbarThemeId = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarThemeRes = ThemeUtils.getThemedContext( this, toolbarThemeId);
            accentColor = ThemeUtils.getDimmedColor( toolbarThemeRes, themeColor);
        }

        // Playback buttons and text get themeColor. The shuffle and repeat indicators get
        // accentColor here, and updateShuffleIcon and updateRepeatIcon switch them to themeColor
        // while their mode is on.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply color to text views
        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start so a preference change made elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind still connecting is not requested twice.
        // BIND_AUTO_CREATE creates the service if it is not running, and the START action with
        // PLAYER_TYPE 0 is delivered with the bind intent.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound without an in-flight flag; cacheBound only turns true in its
        // connection callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // arrive. onStop unregisters and nulls them, so each start registers new ones.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Action names carry this activity's prefix, so this receiver only hears its own
            // playlist manager.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, this shows the idle state; onServiceConnected calls
        // it again once audioService is set.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Runs only when the activity returns from the stopped state, so a first launch skips this
        // block.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED restarts the expansion, which also shows the refresh progress. SAVED
            // reloads the saved playlist with a one-day max age, 86,400,000 ms. Any other status
            // leaves the playlist as it is.
            PlaylistStatus status = Audio331451_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        // Execute the superclass method
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is written on every pause, so restoreListScroll returns to
        // it after recreation.
        saveListState();
        // onRetainCustomNonConfigurationInstance sets this flag during a configuration change;
        // pausing clears it again.
        retainingInstance = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        // Execute the superclass method
        super.onDelayedAdLoad();

        LinearLayout adSpace = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Repeats the ad load from onCreate into the same slot when the base class signals a
        // delayed load.
        AdManager.loadAd(this, adSpace);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding, so two requests do
        // not overlap.
        if (playlistExpandable && !Audio331451_PlaylistManager.isSavingOrExpanding(this)) {
            startSavePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Nulling titleView makes updatePlaybackUi take the title from the service on the next
        // start. seekBar is nulled so broadcasts and progressUpdater stop touching the old view.
        titleView = null;

        seekBar = null;

        // Collapses any refresh progress and clears a deferred one, so the indicator does not
        // outlive the stopped screen.
        stopRefresh();
    }

    /**
     * The <tt>Activity</tt> is about to be destroyed.
     */
    @Override
    public void onDestroy() {

        // Cancels a running track info fetch before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        // Forget the audio service
        audioService = null;

        // Execute the superclass method
        super.onDestroy();
    }

    /**
     * Connection for the player service. On connect it decides which playlist object the service
     * and this screen share, then handles any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

    /**
     * Called when the connection with the service is established
     */
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service; the null checks below guard against
            // an empty reference.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            serviceBound = true;

            // Update the playback UI now that we are connected to the service
            updatePlaybackUi();

            // Blink the current time while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Blinks the current time when the service is already paused on this playlist at
                // connect time, because no STATE_CHANGED broadcast will come for that state.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a playlist equivalent to this activity's, adopt the
            // service playlist so both use the same track order.
            if (activePlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes. An empty service receives this playlist; a service holding an
                // equivalent playlist keeps its instance, which this screen and its adapter adopt.
                // Any other playlist stays in the service untouched, and isPlayingThisPlaylist
                // then stays false.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The audio service has nothing to play, so hand it this activity's playlist.
                    audioService.setPlaylist(activePlaylist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (activePlaylist.isSameAs(servicePlaylist)) {
                    activePlaylist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // Update the activity adapter to use the service playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch-time track wins over playFirstPending. Both are cleared so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    // A track was requested when this activity was started, so play it.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    // Play the first track
                    playTrack(0);
                    // Clear flag
                    playFirstPending = false;
                }
            }

            // Update the status UI
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

    /**
     * Called when the connection is lost
     */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; cacheService stays set after a disconnect, and only
     * cacheBound and cacheHelper are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service is established
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            cacheBound = true;

            // setCurrentFile is called before loadAndMerge, with the shared file name first and
            // this activity's file name second.
            cacheService.setCurrentFile("audio_cache.dat");

            cacheService.loadAndMerge("Audio331451_cache.dat");
        }

        /**
         * Called when the connection is lost
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Turns player broadcasts into control bar updates. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so another screen's playback never changes this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for any other string and for null.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                switch (newState) {
                    case Stopped: {
                        // Reset the seek bar
                        if (seekBar == null) {
                            // The seek bar may have been nulled in onStop, so it is looked up
                            // again before being reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset current time text
                        setCurrentTime("0:00");

                        // Display the play button
                        setPlayPauseVisible(false);

                        startBlink();

                        // The title is blanked only when it shows real text. When it already holds
                        // the no_track placeholder, that placeholder stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Preparing: {
                        // Display the track title in the now playing text view
                        if (audioService != null) {
                            // Preparing shows the new track's title and the pause button before
                            // playback starts, and resets the time to zero.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Display the pause button
                        setPlayPauseVisible(true);

                        startBlink();

                        // Reset the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset the current time display
                        setCurrentTime("0:00");

                        break;
                    }
                    case Playing: {
                        // Update the playback display to show the status
                        updatePlaybackUi();

                        // Display the pause button
                        setPlayPauseVisible(true);

                        startBlink();

                        break;
                    }
                    case Paused: {
                        // Display the play button
                        setPlayPauseVisible(false);

                        // Blink the current time text while paused
                        if (blinkTimer != null) {
                            // Paused is the only state that starts blinking; the other states call
                            // startBlink, which stops it and leaves the time visible.
                            blinkTimer.start();
                        }

                        break;
                    }
                    default: {
                        // No default case
                    }
                }

                // Update the adapter so the playlist can update the "current track" indicator
                RecyclerView.Adapter absAdapter = recyclerView.getAdapter();
                if (absAdapter != null) {
                    absAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar position
                if (seekBar != null) {
                    // The seek position uses the same units as the seek bar maximum, which
                    // updatePlaybackUi sets from getDuration. Position broadcasts are dropped
                    // while seekBar is null.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                String title;

                // An empty text shows the no_track placeholder. Example: the service is stopped,
                // the title shows "Song A" and "Song B" arrives; the title becomes "" rather than
                // "Song B".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    title = nowPlayingText;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors replace the track title, so statusText holds the message until the
                    // next title change.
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
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED falls back to expansion, and only an ERROR_EXPANDING status stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before activePlaylist is replaced: true when the service has no
                // playlist or one matching the old active playlist. It decides whether the service
                // receives the new object below.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(activePlaylist));

                // The modes are read before the swap because getRepeatMode and getShuffleMode can
                // fall back on activePlaylist. The loaded playlist then inherits the user's
                // current modes instead of the saved ones.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.PlaylistMode currentShuffle = getShuffleMode();

                // Set the active playlist from the playlist manager
                Playlist pmPlaylist = Audio331451_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null) {
                    activePlaylist = pmPlaylist;
                    activePlaylist.repeatMode = currentRepeat;
                    activePlaylist.playlistMode = currentShuffle;

                    syncWithServicePlaylist(activePlaylist);

                    // Update the adapter view
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved again right away; startSavePlaylist hands it to
                    // the manager first.
                    startSavePlaylist();

                    // Unlike isPlayingThisPlaylist(), this local value is also true when the
                    // service had no playlist at all, so an idle service receives the loaded
                    // playlist too.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Blink the current time while this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, without the save and the blink step. The save is
                // left to the manager, since expandPlaylist sends SAVE_AFTER_EXPANDING.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(activePlaylist));

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.PlaylistMode currentShuffle = getShuffleMode();

                // Set the active playlist from the playlist manager
                Playlist pmPlaylist = Audio331451_PlaylistManager.getCurrentPlaylist();
                if (pmPlaylist != null) {
                    activePlaylist = pmPlaylist;
                    activePlaylist.repeatMode = currentRepeat;
                    activePlaylist.playlistMode = currentShuffle;

                    syncWithServicePlaylist(activePlaylist);

                    // Update the adapter view
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(activePlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // The progress stops even when the manager returned no playlist.
                stopRefresh();
            } else if ("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                // other string.
                String statusValue = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // The pending item is stored only when a fetch was under way; onCreate reads its
            // presence as "track info pending".
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View tmp = trackInfoView.findViewById(R.id.scrollview);
            if (tmp != null) {
                trackInfoScrollY = tmp.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays in the background. The
     * manager's current playlist is set before the intent is sent, and the result comes back as a
     * PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        // The intent is bound to the application context, so it does not depend on this activity
        // instance.
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio331451_PlaylistManager.class);

        // Give the manager an empty playlist to expand into
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this);
        builder.id = "Audio331451/playlist_16";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio331451_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra( "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331451_track_files);
        intent.putExtra( "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331451_track_titles);
        intent.putExtra( "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331451_track_descriptions);
        intent.putExtra( "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331451_track_types);
        // The same JSON file name is used by load, save and the cache play intent; they must agree
        // for a save to be found by a later load.
        intent.putExtra( "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331451_playlist.json");
        intent.putExtra( "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send the intent to the PlaylistManager for background expansion
        startService(intent);

        showRefresh();
    }

    /**
     * Hands playlist to the service while keeping the service's place in it. Both callers pass
     * activePlaylist. When the service holds an unrelated playlist, the method returns without
     * touching the service.
     */
    private void syncWithServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.checkConsistency();
                // Skipped when the service already holds an equal playlist. If it holds one that
                // is not isSameAs this one, nothing is handed over.
                if (!currentServicePlaylist.isEqualTo((Object) activePlaylist)) {
                    if (!currentServicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int serviceCurrentIndex = currentServicePlaylist.getCurrentIndex();
                    if (serviceCurrentIndex == -1
                            || !AudioItem.areSame(currentServicePlaylist.getItem(serviceCurrentIndex),
                                audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceCurrentIndex = playlist.indexOf(currentItem);
                            if (serviceCurrentIndex == -1) {
                                serviceCurrentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            serviceCurrentIndex = -1;
                        }
                    }

                    // An index the new playlist cannot hold, including -1 from a failed search,
                    // leaves its current index unchanged.
                    if (playlist.isValidIndex(serviceCurrentIndex)) {
                        playlist.setCurrentIndex(serviceCurrentIndex);
                    }
                }

                // Copies the service's state so saveListState records the real player state.
                playlist.playerState = audioService.getState();
            }

            // Reached when the service has no playlist, an equal one or a matching one; startIndex
            // is reset with every hand-over.
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
        }
    }

    /**
     * Shows activePlaylist in the list, restores the scroll position and then handles a pending
     * auto-play. Without a bound service, the pending request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Update the display
        if (recyclerView.getAdapter() == null) {
            int rowLayoutId = 0;
            rowLayoutId = R.layout.audio_list_row_audio331451;
            // The adapter is created once, with this activity as its listeners; later calls only
            // swap the playlist so the list keeps its views.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, activePlaylist, rowLayoutId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(activePlaylist);
            }
        }

        // Restore the current list position
        restoreListScroll();

        int trackIndex = autoPlayTrack;
        if (activePlaylist != null && audioService != null) {
            if (trackIndex >= 0) {
                boolean startNewPlaylist = false;
                startNewPlaylist = !activePlaylist.isSameAs(audioService.getPlaylist());

                // Requested playback never interrupts playback in progress: it starts only when
                // the service is stopped, or paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && startNewPlaylist)) {
                    // Request playback of the requested track.
                    playTrack(trackIndex);
                }

                // Consumed whether or not it was played, so a later refresh cannot start it
                // unexpectedly.
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean startNewPlaylist = false;
                startNewPlaylist = !activePlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && startNewPlaylist)) {
                    // Request play for the first track.
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is no flag to clear.
                return;
            }

            playFirstPending = false;
        }
    }

    /**
     * A method that is called when a row in the list is clicked.
     * @param position
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Marks the track as current on activePlaylist even when playback cannot start. It then gives
     * the service this playlist and a play intent with TRACK_INDEX. Nothing is sent when the
     * adapter has no item at that index or no service is connected.
     */
    private void playTrack(int trackIndex) {
        if (activePlaylist != null) {
            activePlaylist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(activePlaylist);
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Force the title view to be looked up again on the next update
            titleView = null;

            // When not bound, the same play intent is used for binding, and the UI is updated from
            // onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holding the shuffle and repeat modes. It is separate from
        // getPreferences, the activity's own file used for the list position.
        return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, whichever exist, then persists
     * it. commit writes synchronously, so the mode is stored before the toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (activePlaylist != null) {
            activePlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the preferred repeat mode in shared prefs to save it across app restarts
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shuffling reorders activePlaylist at once. The service playlist is shuffled only when
     * hasSameOrder reports that its order differs from the active one. Switching to SEQUENTIAL
     * only changes the mode field here and does not reorder either playlist.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (activePlaylist != null) {
            activePlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                activePlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (activePlaylist == null || !servicePlaylist.hasSameOrder(activePlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Gets the saved repeat mode, falling back to the active playlist, the audio service or
     * the default value.
     * @return
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode returns OFF when nothing is stored, so the fallbacks below run only
        // when getPrefs returns null.
        Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();

        if (currentRepeatMode == null) {
            if (activePlaylist != null) {
                currentRepeatMode = activePlaylist.repeatMode;
            }
            else if (audioService != null) {
                currentRepeatMode = audioService.getRepeatMode();
            }
            else {
                // Nothing has it so return the default
                currentRepeatMode = Playlist.RepeatMode.OFF;
            }

       }

        return currentRepeatMode;
    }

    /**
     * Gets the saved shuffle mode, falling back to the active playlist, the audio service or
     * the default value.
     * @return
     */
    private Playlist.PlaylistMode getShuffleMode() {
        // As with repeat, getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the
        // fallback chain runs only without a preferences object.
        Playlist.PlaylistMode currentShuffleMode = getSavedShuffleMode();

        if (currentShuffleMode == null) {
            if (activePlaylist != null) {
                currentShuffleMode = activePlaylist.playlistMode;
            }
            else if (audioService != null) {
                currentShuffleMode = audioService.getPlaylistMode();
            }
            else {
                // Nothing has it so return the default
                currentShuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return currentShuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // The stored string comes from mode.name() in setRepeatMode; valueOf throws if it is
            // not a RepeatMode constant name.
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }

        return savedRepeatMode;
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            // Stored by setShuffleMode as a PlaylistMode name and parsed the same way.
            String repeatName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            savedShuffleMode = Playlist.PlaylistMode.valueOf(repeatName);
        }

        return savedShuffleMode;
    }

    private void restoreListScroll() {
        // Uses the activity's own preferences file, where saveListState writes "listIndex"; with
        // no value stored the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int listIndex = prefs.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example an empty list or one row taller
            // than the screen, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (activePlaylist != null) {
                        // The player state and current track are saved next to the scroll position
                        // in the same commit.
                        edit.putString("playerState", activePlaylist.playerState.name());
                        edit.putInt("currentTrack", activePlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Forces share into the action bar with its icon, or removes the entry entirely.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon( R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove the share menu entry
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists. Capturing it lets a showRefresh
        // deferred during onCreate take effect now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Display the wait icon if expanding the playlist is in progress
            if (startProgressPending) {
                showRefresh();
            }
        }
        else {
            refreshItem = null;
            // Remove the refresh menu entry
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry. Modes are read fresh each
                // time the menu opens.
                int selectedItemId = (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem tmp = shuffleSubMenu.findItem(selectedItemId);
                if (tmp != null) {
                    tmp.setChecked(true);
                }
            }
        }

       MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                int selectedItemId;

                // Unknown repeat modes fall back to checking the "off" entry.
                switch (currentRepeat) {
                    case OFF: {
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        selectedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        selectedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        selectedItemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem tmp = repeatSubMenu.findItem(selectedItemId);
                if (tmp != null) {
                    tmp.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                // The list position is saved before expansion so restoreListScroll can return to
                // it once the expanded playlist arrives.
                saveListState();

                expandPlaylist();

                processed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }

                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                processed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes from the menu require a playlist; otherwise processed stays false
                // and the base class handles the item.
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            // Builds the share text from, in order: the service's now-playing text, plus the URI
            // for a remote item; a description of the playlist's current track; or the app name.
            // Example: text "Song A" on remote item U gives the listening_to text for "Song A", a
            // space, then U.
            case R.id.share: {
                String activityTitle = "";

                boolean canShare = audioService != null && audioService.hasTrack();

                if (canShare) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        activityTitle = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (activityTitle.length() > 0) {
                            activityTitle = activityTitle + " ";
                        }

                        activityTitle = activityTitle + currentItem.uri;
                    }
                } else if (activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
                    activityTitle = describeTrack(activePlaylist.getCurrentItem());
                }

                // Use the app name if we still don't have a title
                if (activityTitle.length() == 0) {
                    activityTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }

                // Create the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, activityTitle);

                startActivity(shareIntent);
                processed = true;
                break;
            }
        }

        return processed || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds a playlist that isSameAs this activity's; it gates most
        // service-dependent updates.
        return audioService != null && activePlaylist != null && activePlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each entry's item id is the track index and its group id is the action, and
     * onContextItemSelected decodes them that way.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int menuItemIndex) {
        // If this activity has a valid playlist and a valid index, then create the context menu
        if (activePlaylist == null || !activePlaylist.isValidIndex(menuItemIndex)) {
            return;
        }

        // A null item still gets a menu, with a generic header and no track info entry.
        AudioItem item = activePlaylist.getItem(menuItemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(MENU_GROUP_TRACK_INFO, menuItemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone needs a phone radio; hasPhone also answers true when no telephony service is
        // found.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(MENU_GROUP_SET_AS_RINGTONE, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_AS_NOTIFICATION, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_AS_ALARM, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, menuItemIndex, 0, R.string.audio_context_menu_share);
        }
        addTrackActions(menu, menuItemIndex, item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;

        // The item id carries the track index set in onCreateContextMenu; -1 means no track, so
        // the base class handles it.
        int menuItemIndex = item.getItemId();

        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int menuItemId = item.getGroupId();
        switch (menuItemId) {
            case MENU_GROUP_TRACK_INFO: {
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(menuItemIndex);

                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // the loader starts the fetch from it.
                        pendingItem = audioItem;
                        showDialog(LOADER_DIALOG_ID);
                    }
                }
                processed = true;
                break;
            }
            case MENU_GROUP_LOAD_CACHE: {
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        // Downloads apply only to downloadable items that are not live streams;
                        // other items are ignored but still count as processed.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            Playlist playlist = activePlaylist;
                            String title = audioItem.title;

                            // A new request code per PendingIntent keeps the system from matching
                            // and reusing an earlier one with stale extras, since extras are not
                            // part of that match.
                            int requestCode = RequestCodes.next();

                            intent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", menuItemIndex);
                            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio331451_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", title);
                            }

                            // The play intent also carries a pending intent that loads this
                            // activity's saved playlist file.
                            Intent loadPlaylistIntent = Audio331451_PlaylistManager.createLoadIntent(this, "Audio331451_playlist.json");
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (playIntent != null) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise a DOWNLOAD intent starts the service with AUTOPLAY set
                                // and the same play intent.
                                if (cacheService != null) {
                                    cacheService.startDownload( audioItem.uri, false, true, playIntent);
                                }
                                else {
                                    intent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra( "com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                    intent.putExtra( "com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                processed = true;
                break;
            }
            case MENU_GROUP_LOAD_CACHE_NO_AUTOPLAY: {
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Do not autoplay this item
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
                                intent.putExtra( "com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }

                processed = true;
                break;
            }
            case MENU_GROUP_CANCEL_LOAD: {
                // Cancelling works only through a bound cache service; without one nothing is
                // sent.
                if (activePlaylist != null && cacheService != null) {
                    AudioItem audioItem = activePlaylist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                processed = true;
                break;
            }
            case MENU_GROUP_PLAY_CACHE: {
                // Both play entries go through playTrack; whether the track plays from cache or
                // stream is left to the service.
                playTrack(menuItemIndex);

                processed = true;
                break;
            }
            case MENU_GROUP_PLAY_STREAM: {

                playTrack(menuItemIndex);

                processed = true;
                break;
            }
            case MENU_GROUP_PAUSE: {
                // If this playlist is the one in the audio service...
                if (audioService != null && activePlaylist != null && activePlaylist.isSameAs(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(menuItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null && activePlaylist != null) {
                    if (activePlaylist.isSameAs(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(menuItemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                processed = true;
                break;
            }
            case MENU_GROUP_RESUME_TRACK: {
                if (audioService != null && activePlaylist != null) {
                    boolean positionCleared = false;
                    // "Resume" here rewinds. For the track now playing, the service seeks to 0 and
                    // the cached progress resets. For any other track only the cached progress
                    // resets, and only with a bound cache service.
                    boolean isPlaying = activePlaylist.isSameAs(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(menuItemIndex);

                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(activePlaylist.getTrackUri(menuItemIndex), 0);
                        }

                        positionCleared = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(activePlaylist.getTrackUri(menuItemIndex), 0);
                        positionCleared = true;
                    }

                    // Rows are redrawn only when a position was actually cleared.
                    if (positionCleared) {
                        RecyclerView.Adapter absAdapter = recyclerView.getAdapter();
                        if (absAdapter != null) {
                            absAdapter.notifyDataSetChanged();
                        }
                    }
                }
                processed = true;
                break;
            }
            case MENU_GROUP_CLEAR_CACHE: {
                if (activePlaylist != null) {
                    AudioItem audioItem = activePlaylist.getItem(menuItemIndex);
                    if (audioItem != null)
                    {
                        // Like the download entries, deletion uses the bound service when
                        // available and otherwise a DELETE intent to the cache service.
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                processed = true;
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (activePlaylist != null) {
                        AudioItem audioItem = activePlaylist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            // describeTrack builds the text; the app name replaces it only when
                            // the result is empty.
                            String activityTitle = describeTrack(audioItem);

                            // Use the app name if we still don't have a title
                            if (activityTitle.length() == 0) {
                                activityTitle = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                            }

                            // Create the share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, activityTitle);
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
                processed = true;
                break;
            }
            // Codes 1, 2 and 3 mean ringtone, notification and alarm. The system write-settings
            // check comes first, then the storage permission in requestSoundPermission.
            case MENU_GROUP_SET_AS_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, menuItemIndex);
                    }
                    else {
                        requestWriteSettings(1, menuItemIndex);
                    }
                }
                processed = true;
                break;
            }
            case MENU_GROUP_SET_AS_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, menuItemIndex);
                    }
                    else {
                        requestWriteSettings(2, menuItemIndex);
                    }
                }
                processed = true;
                break;
            }
            case MENU_GROUP_SET_AS_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, menuItemIndex);
                    }
                    else {
                        requestWriteSettings(3, menuItemIndex);
                    }
                }
                processed = true;
                break;
            }

            default: {
                processed = super.onContextItemSelected(item);
                break;
            }
        }

        return processed;
    }

    // The request code is 1 for a ringtone, 2 for a notification sound and 3 for an alarm sound.
    private void requestSoundPermission(final int requestCode, final int trackIndex) {
        // The pending pair is stored first because both the rationale dialog and the permission
        // result read it later.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system asks for one. Its OK button then
            // requests the permission with pendingRingtoneType as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio331451.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code is the sound type, so onRequestPermissionsResult can map the
                // answer back to the right sound.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission already granted: the sound is set at once. Any code other than 1, 2 or 3
            // does nothing, and the pending pair is cleared.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which value; the cancel
        // listener covers back presses and taps outside.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                // grantResults can be empty when the request was interrupted, so its length is
                // checked before the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared for every request code, including codes passed on to the base class.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI opens the system write-settings screen for this app;
                        // the answer comes back through onActivityResult with
                        // REQUEST_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 the write-settings permission is granted at install time, so no runtime
        // check exists.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills the dialog fields from a stream info result and shows the track info dialog. The UI
     * work is posted through handler, so it runs on the activity's thread whichever thread calls
     * this.
     */
    private void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(LOADER_DIALOG_ID);

                    // Null or empty info shows only the item title, and an empty
                    // trackInfoShoutcast string, which onPrepareDialog hides.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineEnd = System.getProperty("line.separator");
                        // Example: item "Radio X" with song "Tune" gives "Radio X", two line
                        // separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineEnd + lineEnd + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online string. Listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // These sections are blanked so onPrepareDialog hides them; scroll resets to
                    // the top for new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG_ID);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // False for null, and for the URI that last failed with a code that retrying would not
        // mend.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the managed dialogs shown with showDialog; removeDialog discards them so the next
     * show builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACKINFO_DIALOG_ID: {
                // The track info dialog displays information about the selected track.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads its scroll position from.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears the flag, so a later
                                // save no longer restores it.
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
            case LOADER_DIALOG_ID: {

                // Progress dialog shown while the track info is being loaded in the background
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);

                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the current request to load the track info

                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(LOADER_DIALOG_ID);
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
     * Runs on every showDialog. For the info dialog it fills the sections; for the loader it
     * starts the fetch, so every showing fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACKINFO_DIALOG_ID: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title falls back to the track_has_no_title string rather than
                        // an empty heading.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }

                    View separator = null;
                    separator = trackInfoView.findViewById(R.id.artist_heading);
                    View separator2 = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section, meaning heading, line and text, is visible only when
                    // its string is non-empty, and otherwise fully gone.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.album_heading);
                    separator2 = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.year_heading);
                    separator2 = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }

                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }

                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    separator = trackInfoView.findViewById(R.id.description_heading);
                    separator2 = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout; a scroll set before
                            // layout would have no content height to move within.
                            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case LOADER_DIALOG_ID: {
                // Start loading the track info for the pending item

                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URI matching lastBadHtml skips the network fetch and shows the dialog
                        // with empty info.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    onTrackInfoReady(item, info);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only errors that a retry would not mend record the URI as bad.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };

                            // The task is stored so the loader's cancel and onDestroy can stop it.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoReady(item, StreamInfo.empty());
                        }
                    } else {
                        // For non-stream items, the listener gets no data from the result: any
                        // outcome dismisses the loader and shows the dialog with empty info.
                        pendingItem = item;

                        // The tags are not shown: the result, or an error, only ends the loader.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(LOADER_DIALOG_ID);
                                            Audio331451.this.onTrackInfoReady(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor afd;

                                String uri = item.uri;

                                // Asset paths are relative to the playlist folder when it has one.
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = activePlaylist != null ? activePlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor; the catch then shows the dialog
                                // with empty info.
                                afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ie) {
                                ie.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(LOADER_DIALOG_ID);
                                            onTrackInfoReady(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            LocalInfoTask task = new LocalInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(LOADER_DIALOG_ID);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // PHONE_TYPE_NONE marks a device without a phone radio.
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        // If a phone can't be detected, it will be treated as if it were a phone
        // by returning true.
        return true;
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist, a valid item, not a live
     * stream, and for a ringtone a phone. Only then does it start SetRingtoneService with the
     * item, folder and sound type; each failed check shows its own toast.
     */
    private void setAsSound(int which, int soundType) {
        if (isStorageMounted()) {
            if (activePlaylist != null) {
                AudioItem item = activePlaylist.isValidIndex(which) ? activePlaylist.getItem(which) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                            getSoundName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
                        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        String name = "";

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;

    }

    private static boolean isStorageMounted() {
        // MEDIA_MOUNTED means mounted read-write; a read-only mount counts as not mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Formats a track for sharing. Example: title "Song", album "Album", artist "Artist", year
     * "1999" gives "Song (Album, Artist, 1999)"; with only an artist it gives "Song (Artist)".
     * Remote items add a space and the URI. An item without a title uses its bare URI.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String trackTitle = "";

            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum, hasArtist, hasYear;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                trackTitle = title;

                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";

                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        trackTitle = trackTitle + artist;

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            trackTitle = trackTitle + year;
                        }
                    }

                    trackTitle = trackTitle + ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item.uri;
                }

                result += trackTitle;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, so even a null item produces
        // that template.
        String activityTitle = getString(R.string.listening_to, result);

        return activityTitle;
    }

    /**
     * <tt>View.OnClickListener</tt> interface method
     * Called when the specified view is clicked
     *
     * @param view the view that was clicked
     */
    @Override
    public void onClick( View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play gives the service this playlist every time, so pressing play switches the
                // service to this screen's playlist. It then sends the playlist's current index,
                // or 0 without a playlist.
                audioService.setPlaylist(activePlaylist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", activePlaylist != null ? activePlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);

                this.startService(intent);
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
            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the rows are redrawn, and nothing
            // starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (activePlaylist != null) {
                activePlaylist.previous();

                // Update the adapter view
                RecyclerView.Adapter absAdapter = recyclerView.getAdapter();
                if (absAdapter != null) {
                    absAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (activePlaylist != null) {
                activePlaylist.next(Playlist.AdvanceReason.MANUAL);

                // Update the adapter view
                RecyclerView.Adapter absAdapter = recyclerView.getAdapter();
                if (absAdapter != null) {
                    absAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Update the shuffle mode for the active playlist and the audio service
            Playlist.PlaylistMode shuffleMode = getShuffleMode();

            // Shuffle toggles between the two modes, with a toast naming the new state.
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
                // Update the repeat mode the active playlist and the audio service
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Example: ONE_TRACK
                // goes to ALL_TRACKS with the repeating_all_songs toast.
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                }
                else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
    }

    /**
     * Shows the progress indicator on the refresh MenuItem, or defers it until the menu exists.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            // The deferred flag is cleared because the progress is now shown directly.
            startProgressPending = false;
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Hides the progress indicator on the refresh MenuItem.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without a menu item, which cancels a deferred show that has not happened
        // yet.
        startProgressPending = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause from the service. When the service is not
     * playing this playlist, it shows a disabled idle bar with the no_track placeholder.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Update the status UI only if this activity's playlist equals the service playlist
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Update the seek bar, if it has a track
                if (audioService.hasTrack()) {
                    // The seek bar range is the service's duration, in the same units as the
                    // positions sent with POSITION_CHANGED.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached or it shows nothing or the
                    // placeholder, so an error message set elsewhere is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar and time then show zero. The
                    // same rule applies to the total time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second refresh; progressUpdater reschedules itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        // Keep the progress bar updated while playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset the seek bar
                    seekBar.setProgress(0);
                }

                // Responds to user seek requests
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
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                // The playlist being displayed in this activity is not the one in the service
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                setPlayPauseVisible(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                startBlink();

                RecyclerView.Adapter absAdapter = recyclerView.getAdapter();
                if (absAdapter != null) {
                    absAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The max age goes to the manager as MAX_AGE_MILLISECS alongside the shared playlist file
     * name; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startLoadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.action.LOAD", null,
                this, Audio331451_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331451_playlist.json");
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    private void startSavePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.action.SAVE", null,
                this, Audio331451_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331451_playlist.json");

        // Set the manager current playlist so it knows what to save
        Audio331451_PlaylistManager.setCurrentPlaylist(activePlaylist);

        startService(intent);
    }

    private void setPlayPauseVisible(boolean visible) {
        // Exactly one of the two buttons is visible. Pause shows only when asked for and the
        // service plays this playlist; example: visible true while another screen's playlist plays
        // still shows play.
        boolean showPause = visible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            // Off states use the dimmed accentColor and SHUFFLE uses themeColor; the SHUFFLE case
            // keeps the drawable already set.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat
            // drawable in themeColor, which tells it apart from OFF.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor( this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text and then only re-texted, so consecutive messages reuse
            // one toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTime) {
        // Found lazily and kept; unlike titleView it is not nulled in onStop.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the title view is missing, so later placeholder checks
        // see the latest text.
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Each run flips blinkOn, so successive runs alternate the current time between visible and
     * invisible; it does nothing before currentTimeView has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer (new Runnable() {
        /**
         * Toggles the visibility of the current time text
         */
        @Override
        public void run() {
            if (currentTimeView == null) {
                // Nothing to do!
                return;
            }

            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkOn = !blinkOn;
        }
    });

    // Stops the blinking and leaves the current time text visible
    private void startBlink() {
        // Acts only once the time view has been looked up; until then the timer is left as it is.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFilePresent(String localFile) {
        // False without a bound cache service or with an empty name; otherwise the file path comes
        // from the cache service and is checked on disk.
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getFilePath(localFile)).exists();
    }

    /**
     * Refreshes the bar and time every 1000 ms and stops rescheduling once the service is not
     * playing, or seekBar is null after onStop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else {
                        // A position of -1 shows 0:00 in the time text.
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Context menu group ids, decoded in onContextItemSelected; each must be unique. The three
     * sound entries reuse 1 to 3, the same numbers the sound request codes use.
     */
    final static int MENU_GROUP_SET_AS_RINGTONE = 1;
    final static int MENU_GROUP_SET_AS_NOTIFICATION = 2;
    final static int MENU_GROUP_SET_AS_ALARM = 3;
    final static int MENU_GROUP_SHARE = 4;
    final static int MENU_GROUP_TRACK_INFO = 6;
    final static int MENU_GROUP_LOAD_CACHE_NO_AUTOPLAY = 12;
    final static int MENU_GROUP_CANCEL_LOAD = 13;
    final static int MENU_GROUP_LOAD_CACHE = 11;
    final static int MENU_GROUP_CLEAR_CACHE = 19;
    final static int MENU_GROUP_PLAY_CACHE = 14;
    final static int MENU_GROUP_PLAY_STREAM = 15;
    final static int MENU_GROUP_STOP = 17;
    final static int MENU_GROUP_PAUSE = 16;
    final static int MENU_GROUP_RESUME_TRACK = 18;

    /**
     * Managed dialog ids for showDialog, and the activity result code for the write-settings
     * screen.
     */
    final static int TRACKINFO_DIALOG_ID = 2;
    final static int LOADER_DIALOG_ID = 3;
    final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Background sync between the cache service's per-track records and the real state: whether
     * each downloaded file exists and which track plays. The activity field must be set before
     * execute. Each loop checks isCancelled so onStop's cancel ends it early, and the result tells
     * onPostExecute whether rows need redrawing.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio331451 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist playlist = activity.activePlaylist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                // Cache settings are read once per run and used for every track.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.activePlaylist.isSameAs(activity.audioService.getPlaylist());

                    // If this playlist is not the one in the service, then the current
                    // track is undefined.
                    AudioItem currentTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.activePlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A record marked downloaded is reset when caching is off or its
                                // file is gone.
                                if (cacheItem.downloaded) {
                                    // Forget downloads whose file is gone or when caching is off
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued tracks start downloading only with auto-download on, and
                                // only downloadable non-live items.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    // Turn off the play symbol
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED; in any other service state its record is left unchanged.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                // Turn on the correct play symbol
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the download state is synchronized
                    int trackCount = activity.activePlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.activePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.activePlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled run does not touch the list, since onStop may already have released the
            // screen.
            if (isCancelled()) {
                return;
            }

            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter absAdapter = activity.recyclerView.getAdapter();
                if (absAdapter != null) {
                    absAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }
}
