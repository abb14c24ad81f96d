/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * The playlist is built at once from string-array resources, or, when it is expandable, it is
 * loaded, expanded and saved by the Audio331492_PlaylistManager service. That service hands the
 * result back through a static slot and a local broadcast that PlaylistManagerReceiver handles.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so audioService and cacheService can be null at any callback. Shuffle and
 * repeat modes persist in SharedPreferences, and context-menu actions cover track info dialogs,
 * sharing, setting a sound through a two-step permission flow, and cache actions.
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
 * The one instance handles control-button clicks, playlist row clicks and row context menus. It is
 * passed three times as this to the PlaylistAdapter constructor in refreshPlaylistAdapter.
 */
public class Audio331492 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener

{
    /**
     * -1 means not fetched yet. onCreate fills it once from AppInfo, and the share paths then pass
     * it to AppInfo.getAppName for the fallback text.
     */
    int fallbackColor = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ReachabilityChecker shared by every instance of this activity,
        // with a fixed key string.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, so the list can change without
        // touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


/*
    ****  ANALYTICS ****
 */

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331492_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        // -1 means no swatch colour was found. The controls background is then left alone, and
        // applyThemeColors(-1) falls back to the toolbar theme's text colour.
        if (swatchBackgroundColor != -1) {
            controlsBackgroundColor = swatchBackgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            // The controls bar can be missing when the ViewStub in onCreate was not inflated, so
            // the lookup is null-checked.
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }
/*
    ****  ACTIVITY LIFE CYCLE ****
 */

    @Override
    protected void setContentView() {
        // Supplies the layout. onCreate dereferences R.id.recycler without a null check, so this
        // layout must contain that view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart runs, because onStart registers all three receivers through
        // this manager and onStop unregisters them through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio331492_activity_title);


        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            // If inflation yields nothing, the stub is hidden so no empty space is kept for the
            // controls.
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up lazily and cached in fields. setPlayPauseVisible repeats the
        // same null-check lookup, so either path can find them first.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Rows have a fixed size, which lets RecyclerView skip re-measuring itself when the
        // adapter's contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getFallbackColor(this);
        }

        // Becomes true when the activity is recreated while the track info dialog was showing or a
        // track info fetch was pending. In that case the saved playlist is loaded with a max age
        // of 0 instead of 24 hours.
        boolean isReRunning = false;
        if (savedInstanceState != null) {
            // Every key read here must match the key written in onSaveInstanceState, or the value
            // comes back as false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isReRunning = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isReRunning = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, so the text survives a rotation before the audio
            // service reconnects and updatePlaybackUi runs.
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh start, never on recreation, so rotating the
        // screen does not restart the requested track. -1 means no autoplay; the value is used
        // once in refreshPlaylistAdapter or onServiceConnected.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // When the manager is idle, a new request is started. An expandable playlist is loaded
        // from its saved JSON file, and any other playlist is built synchronously from the
        // resource arrays.
        if (!Audio331492_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331492_track_types, R.array.Audio331492_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 hours in milliseconds
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !isReRunning) {
                    // 24 * 60 * 60 * 1000 = 86,400,000, well below the int limit of 2,147,483,647,
                    // so the int product does not overflow before it widens to long.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This is the same id that expandPlaylist gives its builder, so the direct path
                // and the expanded path produce playlists with the same id.
                builder.id = "Audio331492/playlist_24";
                Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this,
                        R.array.Audio331492_track_files,
                        R.array.Audio331492_track_titles,
                        R.array.Audio331492_track_descriptions,
                        R.array.Audio331492_track_types);
                loadedBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                // Shuffle and repeat are taken from the saved preferences so a rebuilt playlist
                // keeps the user's last choice.
                loadedBuilder.playlistMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is still busy from an earlier instance, so no second request is sent.
            // The result arrives later as a broadcast to the receiver that onStart registers. On a
            // fresh start the flags are recomputed; on recreation they come from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio331492_track_types, R.array.Audio331492_track_files);
            }
            if (Audio331492_PlaylistManager.isExpanding(this)) {
                // The refresh spinner only shows during an expansion. startRefreshProgress defers
                // it through progressPending if the menu does not exist yet.
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme-based colours now. onToolbarSwatchReady calls applyThemeColors again with
        // the swatch text colour when that colour is known.
        applyThemeColors(-1);
    }

    /**
     * With -1, activeColor is read from the toolbar theme's text colour, and it keeps its previous
     * value when the theme attribute resolves to 0. inactiveColor is a dimmed form of activeColor,
     * or equal to it without a theme. Transport buttons and times get activeColor and the shuffle
     * and repeat indicators get inactiveColor, until updateShuffleIcon and updateRepeatIcon tint
     * them for the current mode.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else {
            activeColor = swatchTextColor;
        }
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView status = findViewById(R.id.track_title);
        if (status != null) {
            status.setTextColor(activeColor);
        }
        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker serves every instance of the activity.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();
    /**
     * Holds the swatch background colour once onToolbarSwatchReady has received one.
     */
    private int controlsBackgroundColor;
    /**
     * Mirrors the text last passed to showTrackTitle, even when the title view is missing. It is
     * saved in the bundle and compared against the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private LocalBroadcastManager broadcastManager;
    /**
     * The Handler is created when the activity is constructed on the main thread. Runnables posted
     * from the info tasks' callbacks therefore run on the UI thread, where the dialogs can be
     * shown.
     */
    private final Handler handler = new Handler();
    /**
     * Starting colour. applyThemeColors overwrites it, except when the toolbar theme attribute
     * resolves to 0 and no swatch colour is given.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Context-menu feature switches. onCreateContextMenu and onContextItemSelected both test them,
     * so a disabled action is neither added to the menu nor carried out.
     */
    private boolean ringtone_menu_enabled = false;
    private boolean notification_menu_enabled = false;
    private boolean alarm_menu_enabled = false;
    private boolean share_menu_enabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu entirely.
     */
    private boolean shareActionShown = true;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads an ad into the same container that onCreate used.
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read on each start so a preference change takes effect when the
        // user returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        // bindPending stops a second bind while the first connection is still on its way. onStop
        // clears it together with serviceBound.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startServiceIntent =
                    new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, so every start pairs with exactly one stop.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before either service has connected, so the UI first shows the stopped state.
        // onServiceConnected calls updatePlaybackUi again once audioService is set.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on restart. The manager's stored status decides
        // the request: EXPANDED runs a new expansion, SAVED reloads the saved file with a 24-hour
        // max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331492_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillis);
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
        // Saves the scroll position, the player state and the current track in the activity's
        // private preferences, which restoreListPosition reads later.
        saveListPosition();
        // Reset here; onRetainCustomNonConfigurationInstance sets it to true when the activity is
        // being recreated with retained state.
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding. The expansion
            // was started with SAVE_AFTER_EXPANDING, so that result is written anyway.
            if (!Audio331492_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService is called only when the connection was actually made. bindPending is
        // cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling titleView makes updatePlaybackUi look it up again and re-read the title from the
        // service. Nulling seekBar makes progressUpdater stop re-posting itself.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info task and drops the pending item and the service reference
        // before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being rebuilt with retained state; onPause resets the flag to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is written only when a fetch was pending. onCreate then sees a non-null
        // parcelable and treats the restart as a re-run.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is showing.
        // Otherwise nothing is written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    private int lastRotation = -1;

    /**
     * The override has an empty body and no super call, so nothing runs when the user leaves
     * through the home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when onCreateOptionsMenu ran with refreshNeeded set. startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * onSaveInstanceState carries it across recreation.
     */
    private boolean progressPending;
    private boolean refreshNeeded;

    private Playlist playlist;

    /**
     * Publishes an empty playlist with the fixed id, modes and owner class through the manager's
     * static setCurrentPlaylist before the EXPAND intent is sent, so the service finds the shell
     * when it starts. The intent passes the resource array ids and the JSON file name and asks for
     * a save afterwards. The filled playlist comes back through PLAYLIST_EXPANDED, which reads
     * getCurrentPlaylist; the spinner stops there or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent replaceIntent = new Intent("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331492_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio331492/playlist_24";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio331492_PlaylistManager.setCurrentPlaylist(builder.build());

        replaceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331492_track_files);
        replaceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331492_track_titles);
        replaceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331492_track_descriptions);
        replaceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331492_track_types);
        replaceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331492_playlist.json");
        replaceIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(replaceIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. Autoplay is considered only while audioService is connected.
     * Otherwise autoPlayTrack stays set, and onServiceConnected plays it later.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331492);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist, so audio already playing is not interrupted. The request is cleared either
            // way. For example, with AutoPlayTrack 3 and the service paused on this same playlist,
            // nothing plays and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isSamePlaylist == false)) {
                    playTrack(0);
                }
            }
            else {
                // Neither kind of autoplay is pending, so the method returns before clearing
                // pendingAutoPlay.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);
    }

    /**
     * Sets the playlist's current index first so the list can mark the chosen row. The item is
     * then fetched through the adapter, which requires recyclerView to exist. With no item or no
     * connected service, only the index changes. Otherwise the service receives this playlist with
     * start index 0 and autoplay off, and a PLAY intent carries the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing titleView forces updatePlaybackUi to take the title from the service again.
            titleView = null;
            // If the service is not bound yet, binding with the play intent lets
            // onServiceConnected refresh the UI once the connection exists.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }


    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), the activity's own file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist, which can be one object after
     * onServiceConnected adopts the service's playlist. Then it updates the icon and persists the
     * mode name with commit, which writes synchronously. Null or empty toast text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIcon(value);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, value.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is reshuffled every time SHUFFLE is chosen. The service's playlist is
     * reshuffled only when its order differs from the local one. When both fields hold the same
     * object, as after onServiceConnected, hasSameOrder is true and the list is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.PlaylistMode value, String toastMessage) {
        Playlist idlePlaylist = null;
        if (playlist != null) {
            playlist.playlistMode = value;
            if (value == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            idlePlaylist = audioService.getPlaylist();
        }
        if (idlePlaylist != null) {
            idlePlaylist.playlistMode = value;
            if (value == Playlist.PlaylistMode.SHUFFLE) {
                if ((playlist == null) || (idlePlaylist.hasSameOrder(playlist) == false)) {
                    idlePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(value);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, value.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * readSavedRepeatMode returns null only when the preferences object is null, because OFF is
     * the stored default. The fallback through the playlist, the service and OFF runs only in that
     * case. Enum valueOf throws IllegalArgumentException if the stored string is not a constant
     * name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode value = readSavedRepeatMode();
        if (value == null) {
            if (playlist != null) {
                value = playlist.repeatMode;
            }
            else if (audioService != null) {
                value = audioService.getRepeatMode();
            }
            else {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Uses the same chain as getRepeatMode. SEQUENTIAL is the default both in preferences and in
     * the final fallback.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaylistMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads from the activity-private file that saveListPosition writes; with nothing saved, the
     * list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list or a row taller than the screen, and 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    // The player state and the current index are stored only when a playlist
                    // exists; the scroll index is stored in any case.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Called to create the menu for the activity window.
     *
     * @param menu The menu to which items are to be added.
     * @return Returns true to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is shown, the share item is forced into the action bar with its icon; when
        // it is not, the item is removed.
        boolean showShare = shareActionShown;
        if (showShare) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for an expandable playlist. Its reference is kept for the
        // spinner, and a spinner requested before the menu existed is started now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The final false is passed to MivorioActivity's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked radio items follow modes changed
        // through the control buttons. Each id starts at its off item, so a mode value not listed
        // in the switch leaves off checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_off;
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch(getRepeatMode()) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
        case R.id.goto_current_track:
        {
            // This item always shows the no_current_track toast and is marked handled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        case R.id.repeat_mode_off:
        {
            // The repeat items are handled only when a playlist exists; without one, the item
            // falls through to super.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }

        case R.id.repeat_mode_single:
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }

        case R.id.repeat_mode_all:
        {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }

        // For the shuffle items handled stays false, so after the mode is set the item is also
        // passed to super.onOptionsItemSelected.
        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on:
        {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
        }
        case R.id.stop:
        {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }

        case R.id.share:
        {
            String shareMessage = "";
            // While the service has a track, the message is built from its now-playing text,
            // unless that text equals the no_track string. A remote track's uri is appended after
            // a space, so a now-playing "Song A" gives the listening_to text for "Song A", a
            // space, then the uri.
            if (null != audioService && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                }
            }
            else {
                // Without a service track, the playlist's current item is used, provided an index
                // is selected (not -1).
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    String nowPlaying = buildListeningText(playlist.getCurrentItem());
                    shareMessage = nowPlaying;
                }
            }
            if (shareMessage.length() == 0) {
                // Fallback text when there is nothing to share
                shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
            }
            handled = true;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
            break;
        }

        case R.id.refresh:
        {
            // The scroll position is saved first, because the expanded playlist later goes through
            // refreshPlaylistAdapter, which restores it.
            saveListPosition();
            expandPlaylist();

            handled = true;
            break;
        }
        } // switch (itemId)

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * True only when the service is connected, a local playlist exists, and the service's playlist
     * isSameAs it. Transport routing, the pause button and every AudioServiceReceiver branch
     * depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Called when a context menu for one of the items in the recycler view is about to be created.
     *
     * @param menu     The menu to which the items may be added.
     * @param position The position of the item in the playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each added item uses its group id for the action and the playlist position as its item
        // id. onContextItemSelected reads both back.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone action is offered only on devices with a phone radio; see hasTelephony.
        if (ringtone_menu_enabled && hasTelephony()) {
            menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notification_menu_enabled) {
            menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarm_menu_enabled) {
            menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (share_menu_enabled) {
            menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        addTrackActions(menu, position, item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // -1 item ids go to super. Every other item id is taken as a playlist position.
        int actionItem = item.getItemId();
        if (actionItem == -1) {
            return super.onContextItemSelected(item);
        }

        int menuGroupId = item.getGroupId();
        switch (menuGroupId) {

        case Menu.FIRST:
            if (ringtone_menu_enabled == false) {
                break;
            }
            // Without the system write-settings permission, requestCanSetRingtone asks for it
            // first. onActivityResult with code 50 later resumes through handleSoundPermission
            // with the same group and row.
            if (canSetRingtone()) {
                handleSoundPermission(Menu.FIRST, actionItem);
            }
            else {
                requestCanSetRingtone(Menu.FIRST, actionItem);
            }
            break;
        case Menu.FIRST + 1:
            if (notification_menu_enabled == false) {
                break;
            }
            if (canSetRingtone()) {
                handleSoundPermission(Menu.FIRST + 1, actionItem);
            }
            else {
                requestCanSetRingtone(Menu.FIRST + 1, actionItem);
            }
            break;
        case Menu.FIRST + 2:
            if (alarm_menu_enabled == false) {
                break;
            }
            if (canSetRingtone()) {
                handleSoundPermission(Menu.FIRST + 2, actionItem);
            }
            else {
                requestCanSetRingtone(Menu.FIRST + 2, actionItem);
            }
            break;
        // The share text for a row comes from buildListeningText for that row's item. A missing
        // playlist or item shows an error toast instead of starting a chooser.
        case Menu.FIRST + 3:
            if (share_menu_enabled == false) {
                break;
            }
            Intent intent = null;
            if (playlist != null) {
                AudioItem itemFromPlaybackList = null;
                itemFromPlaybackList = playlist.getItem(actionItem);
                if (itemFromPlaybackList != null) {
                    String shareMessage = buildListeningText(itemFromPlaybackList);
                    if (shareMessage.length() == 0) {
                        // Fallback text when there is nothing to share
                        shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                startActivity(intent);
            }
            break;

        case Menu.FIRST + 5:
            if (playlist != null) {
                AudioItem itemFromPlaybackList = null;
                itemFromPlaybackList = playlist.getItem(actionItem);
                if (itemFromPlaybackList != null) {
                    // The item is stored before showDialog so onPrepareDialog for
                    // TRACK_INFO_PENDING can read it and start the matching info task.
                    pendingItem = itemFromPlaybackList;
                    showDialog(TRACK_INFO_PENDING);
                }
            }
            break;

        // Download-then-play. A PLAY intent for AudioService, carrying the index, player type 0,
        // playlist id, manager prefix, optional title and a PendingIntent that reloads the
        // playlist file, is wrapped in a PendingIntent. The cache service fires it after the
        // download. Each PendingIntent takes its own RequestCodes.next() code so the system does
        // not merge the two.
        case Menu.FIRST + 10:
            if (playlist != null) {
                AudioItem itemFromPlaybackList = null;
                itemFromPlaybackList = playlist.getItem(actionItem);
                if (itemFromPlaybackList != null && itemFromPlaybackList.isDownloadable()) {
                    if (itemFromPlaybackList.type.isLiveStream()) {
                        // Can't cache live streams
                        break;
                    }

                    int requestCode = RequestCodes.next();
                    String title = itemFromPlaybackList.title;
                    Intent playServiceIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY",
                            null, this, AudioService.class);
                    playServiceIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", actionItem);
                    playServiceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playServiceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", playlist.id);
                    }
                    playServiceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio331492_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playServiceIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio331492_PlaylistManager.createLoadIntent(this, "Audio331492_playlist.json");
                    playServiceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playPendingIntent =
                            PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playServiceIntent,
                                    0);
                    if (playPendingIntent != null) {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the play PendingIntent to the service.
                        if (cacheService != null) {
                            cacheService.startDownload(itemFromPlaybackList.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", itemFromPlaybackList.uri);
                            serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(serviceIntent);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Download only. AUTOPLAY false is set when the intent route is used, and live streams are
        // skipped like in the previous group.
        case Menu.FIRST + 11:
            if (playlist != null) {
                AudioItem itemFromPlaybackList = null;
                itemFromPlaybackList = playlist.getItem(actionItem);
                if (itemFromPlaybackList != null && itemFromPlaybackList.isDownloadable()) {
                    if (itemFromPlaybackList.type.isLiveStream()) {
                        // Can't cache live streams
                        break;
                    }

                    String cacheUri = itemFromPlaybackList.uri;

                    if (cacheService != null) {
                        cacheService.download(cacheUri);
                    }
                    else {
                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", cacheUri);
                        serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            break;

        case Menu.FIRST + 12:
            // Cancelling needs the bound service, because no intent route exists for it here.
            if (playlist != null && cacheService != null) {
                AudioItem itemFromPlaybackList = null;
                itemFromPlaybackList = playlist.getItem(actionItem);
                if (itemFromPlaybackList != null) {
                    String cacheUri = itemFromPlaybackList.uri;
                    cacheService.cancelDownload(cacheUri);
                }
            }
            break;

        // Both this group and the next one play the row through playTrack.
        case Menu.FIRST + 13:
        {
            playTrack(actionItem);

            break;
        }
        case Menu.FIRST + 14:
        {
            playTrack(actionItem);

            break;
        }
        case Menu.FIRST + 15:
        {
            if (audioService != null && playlist != null) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Pausing acts only when the row is the current track of the playlist the service
                // is playing. Requests for other rows do nothing.
                if ((playingPlaylist && playlist.isCurrentIndex(actionItem))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent playIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            break;
        }
        case Menu.FIRST + 16:
        {
            if (audioService != null && playlist != null) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((playingPlaylist && playlist.isCurrentIndex(actionItem))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        }
        case Menu.FIRST + 17:
        {
            // When the row is the track now playing, playback seeks to 0 and the cached progress
            // is reset. For any other row only the cached progress is reset, which needs the cache
            // service. The list is redrawn only when something was reset.
            boolean refresh = false;
            if (audioService != null && playlist != null) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((playingPlaylist && playlist.isCurrentIndex(actionItem))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(actionItem), 0);
                    }
                    refresh = true;
                }
                else
                if (cacheService != null) {
                    cacheService.setProgress(playlist.getTrackUri(actionItem), 0);
                    refresh = true;
                }
                if (refresh) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case Menu.FIRST + 18:
        {
            if (playlist != null) {
                AudioItem itemFromPlaybackList = null;
                itemFromPlaybackList = playlist.getItem(actionItem);
                if (itemFromPlaybackList != null) {
                    // The cache is deleted directly through the bound service, or through a DELETE
                    // intent to the service.
                    if (cacheService != null) {
                        cacheService.deleteCache(itemFromPlaybackList.uri);
                    }
                    else {
                        String cacheUri = itemFromPlaybackList.uri;

                        Intent serviceIntent = new Intent(
                                "com.mivorio.dev704580.app802972.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", cacheUri);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        }

        default:
            return super.onContextItemSelected(item);
        } // switch(menuGroupId)

        // Every listed group returns true, including those skipped because their feature switch is
        // off.
        return true;
    }

    /**
     * Hold the menu group and the row across the asynchronous permission dialogs and system
     * requests; -1 means nothing is pending. Every dialog exit and both result callbacks reset
     * them.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;

    /**
     * Needs WRITE_EXTERNAL_STORAGE. The permission request code is the menu group (FIRST, FIRST+1
     * or FIRST+2), so onRequestPermissionsResult can map the code back to ringtone, notification
     * or alarm. When the permission is already granted, the sound is set at once and the pending
     * state is cleared.
     */
    private void handleSoundPermission(int type, int actionItem) {
        permissionRequest = type;
        permissionItem = actionItem;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The rationale's OK button passes permissionRequest as the request
                            // code, which handleSoundPermission has just set to the group.
                            ActivityCompat.requestPermissions(Audio331492.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequest);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            permissionRequest = -1;
                            permissionItem = -1;
                            break;
                        }
                        }
                    }
                };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequest = -1;
                                permissionItem = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // The group maps to its RingtoneManager type. Any other group value sets nothing.
            switch (type) {
            case Menu.FIRST:
                setSoundFromItem(actionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case Menu.FIRST + 1:
                setSoundFromItem(actionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case Menu.FIRST + 2:
                setSoundFromItem(actionItem, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder permissionDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        permissionDialogBuilder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case Menu.FIRST: {
            // An empty grantResults array counts as denied, so nothing is set. The stored row from
            // permissionItem selects the track.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(permissionItem, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case Menu.FIRST + 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case Menu.FIRST + 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(permissionItem, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
        // Cleared after every result, including codes passed to super, so a later request starts
        // fresh.
        permissionRequest = -1;
        permissionItem = -1;
    }

    private void requestCanSetRingtone(int type, int item) {
        permissionRequest = type;
        permissionItem = item;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system screen that grants this package permission to write
                            // settings. Request code 50 is matched in onActivityResult.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            permissionRequest = -1;
                            permissionItem = -1;
                            break;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                }
        );
    }

    private boolean canSetRingtone() {
        // Below API 23 (M) no runtime check exists and true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * May be called from a task callback, so the work is posted to the main-thread handler.
     * StreamInfo.empty() is compared by identity as the no-data marker. A non-empty song title
     * goes two line separators below the item title, so "Radio X" with song "Tune" gives "Radio
     * X", a blank line, then "Tune". A non-zero status reads as online.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PENDING);

                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        String onlineStatus =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Builds the multi-line listener and bitrate block that the dialog shows
                        // under its own heading. It is empty when there is no info.
                        trackShoutcast =
                                onlineStatus + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Streams carry no artist, album or year here, so those sections are cleared
                    // and onPrepareDialog hides them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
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
    private void onTrackInfoLoaded(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PENDING);
                    trackTitle = item.title;
                    if (info != null) {
                        trackArtist = info.artist;
                        trackAlbum = info.album;
                        trackYear = info.year;
                    }
                    else {
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                    }
                    // Cleared so the stream-only section stays hidden for tagged files.
                    trackShoutcast = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Holds the last stream uri whose fetch failed with code -1 or -3. It is volatile so a write
     * from the stream task's onError is seen by the main thread's later check.
     */
    volatile String lastBadHtml;

    /**
     * Returns true for a non-null uri that differs from the last failed one; null returns false. A
     * uri that failed before is therefore not fetched again, and the dialog opens with empty
     * stream info.
     */
    private boolean isNewBadHtml(String html) {
        boolean isNew = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Ids for the legacy managed dialogs. showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog all key on them.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PENDING = 3;

    /**
     * Set from the latest onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    AudioItem pendingItem;
    TrackInfoTask infoTask;

    boolean showingTrackInfo;

    /**
     * The info dialog closes through OK or cancel, both of which clear showingTrackInfo so it is
     * not restored after recreation. The pending dialog is removed after every use, so each
     * request creates it anew and reaches onPrepareDialog, where the fetch starts.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                    })
                    .create();
            break;
        case TRACK_INFO_PENDING:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancels only while a task is running; the task, the pending item and the
                    // dialog are dropped together.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(TRACK_INFO_PENDING);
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
        switch (id) {
        case TRACK_INFO_DIALOG:
            // Each section (artist, album, year, trackShoutcast text, description) shows its
            // heading, rule and text only when the value is non-empty, and hides all three
            // otherwise. An empty title shows the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the new
                            // text. Scrolling earlier could be clamped to the old content height.
                            // It is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
            break;
        case TRACK_INFO_PENDING:
            // Chooses the fetch by item kind. A live stream uses StreamInfoTask, unless its uri
            // failed before. A bundled asset uses AssetInfoTask on an opened file descriptor, and
            // any other item uses LocalInfoTask. Each path stores its task in infoTask so the
            // pending dialog's cancel can stop it.
            final AudioItem requestedItem = pendingItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    if (isNewBadHtml(requestedItem.uri)) {
                        pendingItem = requestedItem;
                        StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onError(String uri, int code) {
                                // Only these two codes keep the address: they do not change on a retry.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = uri;
                                }
                            }

                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                onTrackInfoLoaded(requestedItem, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        infoTask = task;
                        task.execute(new String[] {requestedItem.uri});
                        return;
                    }
                    onTrackInfoLoaded(requestedItem, StreamInfo.empty());
                    return;
                }
                pendingItem = requestedItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        onTrackInfoLoaded(requestedItem, info);
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String uri = requestedItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A folder "audio" with uri "a.mp3" gives "audio/a.mp3". A null or empty
                        // folder leaves just "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onTrackInfoLoaded(requestedItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                LocalInfoTask task = new LocalInfoTask(listener);
                infoTask = task;
                task.execute(new String[] {requestedItem.uri});
                return;
            }
            // With no pending item, removal of the dialog is posted so it runs after the current
            // prepare-and-show call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PENDING);
                    }
                });
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes back from the write-settings screen. resultCode is ignored and the
        // permission is checked again. If it is now allowed and a request is still stored, the
        // sound flow resumes; otherwise the pending state is cleared.
        if (requestCode == 50) {
            if (canSetRingtone()) {
                if (permissionRequest != -1 && permissionItem != -1) {
                    handleSoundPermission(permissionRequest, permissionItem);
                }
            }
            else {
                permissionRequest = -1;
                permissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // Devices report phone type NONE when they have no radio. If no TelephonyManager is
        // returned, telephony is assumed to be present.
        boolean canPlayRingtone = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                canPlayRingtone = false;
            }
        }
        return canPlayRingtone;
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for a ringtone the device has telephony. Each failure shows
     * its own toast. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setSoundFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem selectedAudioItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedAudioItem = playlist.getItem(index);
                }
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.type.isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } // isStream
                    else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneServiceIntent =
                                    new Intent(this, SetRingtoneService.class);
                            setRingtoneServiceIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                            setRingtoneServiceIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneServiceIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneServiceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            // Only the three RingtoneManager types used by the callers are named. Any other value
            // throws IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text from title, artist, album and year. Title "Song" with artist "A", no
     * album and year "1999" gives "Song (A, 1999)", and a remote item also gets a space and its
     * uri. Without a title the uri alone is used. The result is always wrapped in the listening_to
     * string, even when the inner text is empty.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            String playlistTitle = item.title;
            if (playlistTitle != null && playlistTitle.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                String trackTitle = playlistTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += item.artist;
                        if (hasAlbum) {
                            trackTitle += ", " + item.album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + item.year;
                        }
                    } else
                    if (hasAlbum) {
                        trackTitle += item.album;
                        if (hasYear) {
                            trackTitle += ", " + item.year;
                        }
                    } else
                    if (hasYear) {
                        trackTitle += item.year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle = (trackTitle + item.uri);
                }
                listeningText = trackTitle;
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    listeningText = item.uri;
                }
            }

        }
        return getString(R.string.listening_to, listeningText);
    }


/*
    **** PLAYER ****
 */

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            // Play hands the local playlist to the service and passes its current index as the
            // track to start.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else
            if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else
            if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else
            if (itemId == R.id.prev) {
                // Previous and next are sent to the service only when it is playing this playlist.
                // Otherwise only the local playlist's index moves and the list is redrawn; no
                // audio starts.
                if (isPlayingPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (itemId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {

                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
                }
            }
        }
    }

    /**
     * Cached view lookups. seekBar is re-read in updatePlaybackUi and cleared in onStop. titleView
     * being null is also the signal to refresh the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * If the menu is not built yet, the request is remembered in progressPending and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);

        }
        progressPending = false;
    }

    /*
    ** Syncs the seek bar, times and title with the audio service.
    */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls the field. Without this
        // layout view nothing here runs.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Full sync happens only while the service is playing this playlist. Otherwise the bar
            // is disabled and the times, the title and the play button are reset to the stopped
            // state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view was dropped or the status is
                    // missing or shows no_track, so an error message or newer now-playing text is
                    // not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        showTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the position is unknown and is shown as 0:00, the same as the
                    // duration check below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        showTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        showTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first tick is scheduled 1000 ms later only while playing.
                        // progressUpdater then re-posts itself each second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist. The time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            showCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                showCurrentTime("0:00");
                showTotalTime("0:00");
                showTrackTitle(getString(R.string.no_track));
                resetBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager for the saved JSON file, accepting it up to the given age. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.action.LOAD", null,
                this, Audio331492_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331492_playlist.json");
        loadIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.action.SAVE", null,
                this, Audio331492_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331492_playlist.json");
        // The playlist is published through the static slot before the SAVE intent starts the
        // service, so the service finds it.
        Audio331492_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean playing) {
        // Pause shows only when playing and the service plays this playlist. While another
        // playlist plays, this screen shows the play button.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the bar and time once per second. It stops re-posting when playback stops or seekBar
     * is null, so clearing seekBar in onStop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        showCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                shouldLogPlaybackUi();
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceReference. This sets serviceBound and
            // ends the pending bind, so later starts skip binding.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            shouldLogPlaybackUi();
            if (audioService != null) {
                // A paused service playing this playlist starts the blinking time display right
                // after reconnecting.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist mediaPlayerIdlePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist with the same identity, the
                // activity adopts that object, so index and mode changes are shared by both. An
                // empty or missing service playlist is replaced by the local one. A different
                // non-empty playlist is left alone.
                if (mediaPlayerIdlePlaylist != null && mediaPlayerIdlePlaylist.size() != 0) {
                    if (playlist.isSameAs(mediaPlayerIdlePlaylist)) {
                        playlist = mediaPlayerIdlePlaylist;
                        audioService.startIndex = 0;
                        // isCachingEnabled returns false, so service autoplay stays off on both
                        // paths.
                        audioService.setAutoPlay(isCachingEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(mediaPlayerIdlePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                // Plays the track requested at launch, which refreshPlaylistAdapter could not play
                // before the service connected. Both autoplay requests are cleared here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio331492_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            loadingTask = null;
        }
    };

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean bindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    private CacheConnectionHelper loadingTask;
    private boolean retainingInstance;

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED maps the
     * state extra through valueOf, which throws on a null or unknown name. Preparing and Playing
     * show the pause button and stop blinking, Paused blinks the time, and Stopped resets the bar
     * and time. After any state change the list is redrawn so row markers follow.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                    String stateExtra = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                    switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            showTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showCurrentTime("0:00");
                        break;
                    case Playing: {
                        shouldRefreshPlaybackUi();
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlinking();
                        break;
                    }
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        showCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlinking();
                        // On stop the title is blanked, except when it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            showTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        showCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        shouldLogPlaybackUi();
                    }
                }
                else
                if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    shouldShowNowPlayingText();
                    String nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While stopped, new text is blanked when the
                    // title does not show no_track, matching the Stopped handling above.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    showTrackTitle(nowPlayingText);
                }
                else
                if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else
                if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Service errors replace the title text; a null message changes nothing.
                        showTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev704580.app802972.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    // Keeps the service's playlist position and state in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service's playlist is not the loaded one by isEqualTo and has another identity,
        // nothing more happens. With the same identity, the service's index is kept when its item
        // matches the current item. Otherwise the loaded list is searched by item, then by uri, so
        // a track at index 4 moved to index 6 is found at 6. A valid index is applied, the
        // service's state is copied, and the service takes the loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist mediaPlayerIdlePlaylist = audioService.getPlaylist();
            if (mediaPlayerIdlePlaylist != null) {
                Playlist.checkConsistency();
                if (!mediaPlayerIdlePlaylist.isEqualTo((Object) playlist)) {
                    if (!mediaPlayerIdlePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int mediaPlayerTrackIndex = mediaPlayerIdlePlaylist.getCurrentIndex();
                    if (mediaPlayerTrackIndex == -1 || !AudioItem.areSame(mediaPlayerIdlePlaylist.getItem(mediaPlayerTrackIndex), audioService.getCurrentItem())) {
                        AudioItem mediaPlayerCurrentTrack = audioService.getCurrentItem();
                        if (mediaPlayerCurrentTrack != null) {
                            mediaPlayerTrackIndex = loadedPlaylist.indexOf(mediaPlayerCurrentTrack);
                            if (mediaPlayerTrackIndex == -1) {
                                mediaPlayerTrackIndex = loadedPlaylist.indexOfUri(mediaPlayerCurrentTrack.uri);
                            }
                        }
                        else {
                            mediaPlayerTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(mediaPlayerTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(mediaPlayerTrackIndex);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Loaded and expanded playlists are handled alike. sharedPlayerExists is computed against the
     * old playlist before the swap, and is true when the service plays it or has none. The new
     * playlist gets the saved modes, is synced with the service, fills the adapter and is handed
     * to the service when shared. Only the loaded path saves again, because the expansion was
     * asked to save itself. NOT_LOADED falls back to an expansion.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Read new playlist; Switch to it
                boolean sharedPlayerExists = false;
                if (audioService != null) {
                    Playlist mediaPlayerIdlePlaylist = audioService.getPlaylist();
                    if (mediaPlayerIdlePlaylist != null) {
                        if (mediaPlayerIdlePlaylist.isSameAs(playlist)) {
                            sharedPlayerExists = true;
                        }
                    }
                    else {
                        sharedPlayerExists = true;
                    }
                }

                // The modes are read before playlist is replaced, so the chain falls back to the
                // old playlist if preferences are unavailable.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio331492_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (sharedPlayerExists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldRefreshPlaybackUi();
                    updatePlaybackUi();
                    shouldLogPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else
            if ("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else
            if ("com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sharedPlayerExists = false;
                if (audioService != null) {
                    Playlist mediaPlayerIdlePlaylist = audioService.getPlaylist();
                    if (mediaPlayerIdlePlaylist != null) {
                        if (mediaPlayerIdlePlaylist.isSameAs(playlist)) {
                            sharedPlayerExists = true;
                        }
                    }
                    else {
                        sharedPlayerExists = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio331492_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sharedPlayerExists) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshProgress();
            }
            else
            if (!"com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws on an unknown status name. Of the error statuses, only
                    // ERROR_EXPANDING does anything: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING: {
                        stopRefreshProgress();
                        break;
                    }
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * One Toast is reused so quick repeated toggles replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * SHUFFLE only re-tints the current drawable with activeColor. SEQUENTIAL and any other value
     * set the shuffle drawable with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode value) {
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (value) {

            case SHUFFLE: {
                shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            case SEQUENTIAL:
            {
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }

            default:
            {
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * ONE_TRACK uses its own repeat-one drawable. ALL_TRACKS and OFF share the plain repeat
     * drawable and differ in colour, active against inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode value) {
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (value) {

            case OFF:
            {
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS:
            {
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default:
            {
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    private void showTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    private void showCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState and the
     * no_track checks see the intended title.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Each tick flips the current time between visible and invisible while paused. resetBlinking
     * stops the timer and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible;

    private void resetBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean cachedFileExists(String path) {
        // False when the cache service is not bound or the path is null or empty; otherwise the
        // service resolves the path on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    private static boolean shouldRefreshPlaybackUi() {
        return true;
    }

    private static boolean shouldLogPlaybackUi() {
        return false;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    /**
     * Feeds setAutoPlay in onServiceConnected; returning false keeps service autoplay off.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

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

    // Brings the cache state of every playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because both background and post-execute code read the
         * activity's playlist, services and recycler through it.
         */
        Audio331492 owner;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The list is redrawn only when the background pass reported a change and the task was
            // not cancelled.
            if (!isCancelled() && cacheChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.cacheService != null) {
                // With the player connected, each tracked item's downloaded flag is reconciled
                // with its file, and QUEUED items are restarted when downloads are allowed. Stale
                // PLAYING or STREAMING marks on other rows become STOPPED, and the current row
                // gets the player's state. Without the player, only the file check runs.
                // isCancelled is tested on every loop pass so a cancel from onStop stops the loop
                // early.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.canDownload();
                if (owner.audioService != null) {
                    boolean playingPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another playlist, the current-item comparison uses
                    // AudioItem.empty().
                    AudioItem currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A row marked downloaded whose file is gone, or whose storage
                                    // is unavailable, loses the flag.
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused is skipped
                                    // and does not count as a change.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The first two keys live in the named file from getPrefs. The last three live in the
     * activity-private file from getPreferences.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * -1 means no track was requested. onCreate sets it from the launch intent, and it is cleared
     * once playback is requested.
     */
    private int autoPlayTrack = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. It guards unbindService
     * and decides whether playTrack binds again.
     */
    private boolean serviceBound = false;
}
