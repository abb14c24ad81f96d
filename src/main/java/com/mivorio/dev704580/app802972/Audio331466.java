/*
 * Drives a screen that lists a playlist of audio tracks in a RecyclerView and controls playback
 * through a bound AudioService, with an AudioCacheService bound alongside it for downloads and
 * cached copies. onCreate either builds a fixed playlist from resource arrays or, when
 * Playlist.isExpandable reports true, asks Audio331466_PlaylistManager to load or expand one as a
 * started service. The results come back as local broadcasts to PlaylistManagerReceiver, which
 * swaps in the new playlist, points the service at it and refreshes the adapter. onStart binds
 * both services and registers three receivers, and onStop undoes each of those steps, so service
 * broadcasts only reach AudioServiceReceiver between the two calls. The per-track context menu
 * runs write-settings and storage permission checks before handing a track to SetRingtoneService,
 * and the track-info dialogs fetch tags or stream metadata on background tasks that report back
 * through loadTrackInfo.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener. PlaylistAdapter therefore calls back into onItemClick and
 * onCreateContextMenu with a row position, and every path below works in terms of that position in
 * the current playlist.
 */
public class Audio331466 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Pseudo-Enumeration of Context Menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Groups 1 to 3 also serve as runtime-permission request codes. requestWritePermission passes
     * the group as the request code, and onRequestPermissionsResult switches on it to pick the
     * RingtoneManager sound type, so these three values must not collide with request codes that
     * the superclass handles through its default branch.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles groups 11 to 19 as download, playback and cache actions on the
     * row's track. The row position travels as the menu item id, not as part of the group.
     */
    private static final int GROUP_PLAY = 11;
    private static final int GROUP_ENQUEUE = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_FROM_ITEM = 14;
    private static final int GROUP_REPLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE_CACHE = 19;

    /**
     * -1 means the id has not been looked up yet. onCreate fills it once from
     * AppInfo.getAppNameId, and both share paths pass it to AppInfo.getAppName to build the
     * fallback text when there is nothing more specific to share.
     */
    int appNameId = -1;

    // Swatch color
    private int swatchColor;

    /**
     * Bundle key under which onSaveInstanceState stores statusText. onCreate reads it back and
     * shows the same now-playing title right away, before the service has reconnected and
     * updateServiceState has run.
     */
    private static final String NOW_PLAYING_TITLE_KEY = "StatusText";

    // ---------- Activity Life Cycle ----------
    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class-name list from the activity_000_classes string array. The superclass
        // consults this list to work out where this screen sits.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static boolean enabledByDefault = true;
    /**
     * The field is static, so every instance of this screen shares one checker. isParentReachable
     * asks it about the fixed key passed on each call.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331466_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Assigned in onCreate. refreshPlaylistAdapter returns early while it is null. playTrack, the
     * receivers, the reset action and updateServiceState call getAdapter on it directly, so they
     * expect onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sets up the controls and list, restores saved state, then chooses between starting a
     * playlist load, building a static playlist, or waiting on a manager job that is already
     * running. The service binding and broadcast receivers are left to onStart, so nothing here
     * depends on audioService being set.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Obtained here, before onStart, because onStart registers all three receivers through
        // this manager and onStop unregisters them with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio331466_activity_title);

        // Add in the playback controller
        final ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. Passing -1 (View.NO_ID) to
        // setInflatedId leaves the inflated root with whatever id its own layout gives it.
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource( R.layout.music_controls );
            controlsViewStub.setInflatedId(-1);
            final View controlsInflated = controlsViewStub.inflate();
            if (controlsInflated == null)
                controlsViewStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons later
        // toggles between them. The previous, next, shuffle and repeat buttons only need this
        // activity as their listener, so locals are enough for them.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get references to recyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that item changes do not resize the RecyclerView itself. This lets
        // notifyDataSetChanged, which is called often from the receivers, skip a full layout of
        // the parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup runs only while the field still holds its -1 initial value.
        if (appNameId == -1)
            appNameId = AppInfo.getAppNameId(this);

        // Use the information passed, de-serialize the data, or kick off fresh
        boolean readCurrentPlaylist = false;
        // On recreation, this block restores the dialog, refresh and title state written by
        // onSaveInstanceState. An open info dialog or an in-flight info request sets
        // readCurrentPlaylist, so that a load triggered below uses a maximum age of 0 rather than
        // one day.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            readCurrentPlaylist = showingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                readCurrentPlaylist = true;

            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            // Defaults to 0 when no scroll offset was saved, which happens whenever the info
            // dialog view was absent at save time.
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString(NOW_PLAYING_TITLE_KEY);
            // A null statusText leaves the title untouched, so the layout's own text remains until
            // the service supplies one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so that onCreateOptionsMenu can start the refresh spinner that an earlier
            // instance requested before its menu existed.
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");

            // This restored value matters because the branch taken while a manager job is running
            // only recomputes the flag on a fresh start.
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Process any intent extras
        Intent intent = getIntent();
        // Read only on a fresh start. After recreation getIntent still returns the launching
        // intent, and reading the extra again would request auto-play a second time.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Cleared on every creation. refreshPlaylistAdapter and onServiceConnected start track 0
        // only while this flag is set and no explicit track is pending.
        autoPlayPending = false;

        // Don't start another loader if one is still running
        if (!Audio331466_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check to see if the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331466_track_types, R.array.Audio331466_track_files);

            // Reached only when no manager job is loading or expanding. An expandable playlist is
            // requested asynchronously and will arrive through PlaylistManagerReceiver, while a
            // non-expandable one is built synchronously from the resource arrays right here.
            if (playlistExpandable) {
                // Expand the playlist and save for later use
                needRefreshAction = true;
                // Example: a fresh launch passes 86400000 ms (24 hours) as the maximum age of the
                // saved playlist. Restoring an open info dialog or a pending info request passes 0
                // instead.
                final long ageMs = (showingTrackInfo || readCurrentPlaylist) ? 0L : 86400000L;
                loadPlaylist(ageMs);
            }
            else {
                // Build a static playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist gives its template the same id, so the static and the expanded
                // playlist of this screen carry one identity.
                builder.id = "Audio331466/playlist_19";
                builder = builder.addTracks(this, R.array.Audio331466_track_files, R.array.Audio331466_track_titles, R.array.Audio331466_track_descriptions, R.array.Audio331466_track_types);
                // AUTOMATIC marks the playlist as generated from this screen's resources rather
                // than assembled by the user.
                builder.kind = Playlist.PlaylistKind.AUTOMATIC;
                // At this point playlist is still null, so getShuffleMode and getRepeatMode
                // resolve from saved preferences, then fall back to the service (usually not bound
                // yet) and finally to the defaults.
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The built playlist becomes the one the adapter shows and the one that playTrack
                // hands to the service.
                playlist = builder.build();

                // With the playlist now set, the adapter is created. Auto-play is deferred to
                // onServiceConnected because audioService is normally still null here.
                refreshPlaylistAdapter();
            }
        }
        else {
            // Check to see if the existing playlist can be updated
            if (icicle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio331466_track_types, R.array.Audio331466_track_files);

            // A manager job is already running, so no second request is issued and this instance
            // waits for that job's broadcast. If the job is an expansion, the spinner is
            // requested. When the menu does not exist yet, startRefreshAnimation only sets
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Audio331466_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display  = windowManager.getDefaultDisplay();
        // The rotation is recorded once at creation. getRotation returns one of the Surface
        // rotation constants.
        if (display != null)
            lastRotation = display.getRotation();

        // Set up control colors
        applyThemeColors(-1);
    }

    /**
     * Both colours start at the same fixed value and are overwritten by applyThemeColors.
     * updateShuffleIcon and updateRepeatIcon read them to tint the mode indicators.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Tints the transport controls. A swatchValue of -1 takes the text colour of the toolbar
     * theme, and keeps the previous colour when that theme attribute is unset. Any other value is
     * used as the colour itself. The shuffle and repeat indicators get a dimmed variant, so the
     * update methods can draw an off mode dimmed and an on mode in full colour.
     */
    private void applyThemeColors(int swatchValue) {
        // Save the toolbar text color and make it accessible
        if (swatchValue == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            toolbarColor = swatchValue;
        }

        // Check to see if we need to use a higher contrast accent color
        toolbarAccentColor = toolbarColor;
        // The dimmed accent is derived from whatever toolbarColor was just chosen, so a swatch
        // colour also changes the off-state shade.
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
        }

        // Each control is looked up and skipped when it is absent, because the controls stub may
        // not have produced these views.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(toolbarColor);
        }
        TextView timeCurrentLabel = (TextView)findViewById(R.id.time_current);
        if (timeCurrentLabel != null) {
            timeCurrentLabel.setTextColor(toolbarColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalLabel = (TextView)findViewById(R.id.time_total);
        if (timeTotalLabel != null) {
            timeTotalLabel.setTextColor(toolbarColor);
        }

    }

    /**
     * A color of -1 means there is no swatch background to apply, so the controls bar keeps its
     * background. The text and icon tint still follow swatchValue through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int swatchValue) {
        // Save color
        if (color != -1) {
            swatchColor = color;

            // Set lower background to swatch color
            LinearLayout lowerToolbar = (LinearLayout)findViewById(R.id.music_controls);
            // The bar is looked up by the id that the stub was inflated from and cast to
            // LinearLayout, so the layout root must be a LinearLayout.
            if (lowerToolbar != null) {
                lowerToolbar.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(swatchValue);
    }

    /**
     * Binds the player and cache services and registers the three local receivers. It then calls
     * updateServiceState, which resets the controls to the idle look until onServiceConnected
     * supplies the service.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            // bindPending stops a second bindService while the first one is still outstanding.
            // Both flags are cleared in onStop, and playTrack may also bind when the service is
            // known but unbound.
            bindPending = true;
            Intent bindIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this, AudioService.class);
            // The same player-type extra value is sent with the play intents built in the
            // play-button and download-then-play paths.
            bindIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound only becomes true in onServiceConnected, so a restart before that callback
        // arrives issues another bind for the same connection object.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create a receiver to listen for player broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created only while its field is null. onStop unregisters it and
            // nulls the field, so each onStart/onStop pair registers it once.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Registered so that SetRingtoneService's completion and error broadcasts reach this
        // screen through the same local manager.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listens for every outcome of the manager service: loaded, not loaded, saved, expanded
        // and error.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update progress state
        updateServiceState();
    }

    /**
     * Runs when the screen returns from the stopped state. For an expandable playlist, the
     * manager's stored status decides the next step. EXPANDED reruns the expansion, SAVED reloads
     * the saved file with the one-day limit, and any other status leaves the current list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Need to reload the playlist to pick up changes or if there are errors
        if (playlistExpandable) {
            AdManager.refresh();

            // Check to see what's going on before reloading
            PlaylistStatus status = Audio331466_PlaylistManager.readStatus(this);
            // Returning here skips the SAVED check, so only one manager request is started.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     * restoreListScroll reads the index back on the next adapter refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Called before configChanging is reset, so the saved state reflects the list as it was
        // shown.
        saveListState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up the ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist, cancels the cache task, unbinds both services, unregisters all
     * receivers and drops cached views. onStart reverses each of these steps.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save updated playlist for later use
        if (playlistExpandable && !Audio331466_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so a second job is not
            // queued over the one in progress.
            savePlaylist();
        }

        // cancel(true) may interrupt the worker thread. doInBackground also checks isCancelled
        // between rows, and onPostExecute does not run for a cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Unbinding clears both flags so the next onStart binds afresh. audioService itself is
        // kept until onDestroy, so code that runs between onStop and onStart still sees the last
        // service reference.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering here means service and manager broadcasts sent while the screen is stopped
        // are not received, which is why onRestart and onStart re-read state directly.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped. setTrackTitle finds the title view again on its next call,
        // and updateServiceState looks up the seek bar on every call.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any deferred spinner request.
        stopRefreshAnimation();
    }

    /**
     * The running info task is cancelled and the pending item cleared before the superclass tears
     * down the activity. The service reference is dropped here and not in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Set true by loadTrackInfo and false by the info dialog's OK button or cancel. It is saved in
     * the bundle, read by onPrepareDialog, and makes onCreate reload the playlist with age 0.
     */
    boolean showingTrackInfo;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * acts on it and startRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and leaves refreshItem null.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes from the manager rather than from the static arrays. It gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 be started once both the playlist and the service are available.
     */
    private boolean autoPlayPending;

    /**
     * Overridden with an empty body, so the superclass implementation is not called when the user
     * leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * The flag is set before the superclass builds the object to retain. It stays true on this
     * instance until the next onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean configChanging;

    /**
     * Saves the info-dialog texts, flags and now-playing title. Each key matches the key that
     * onCreate reads, including the spelling LastBad7Html, so both sides must be changed together.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        // The pending item is written only when it exists. onCreate then reads a missing key as
        // null and treats it as no request in flight.
        if (pendingItem != null) {
            icicle.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The last failing stream URI is kept so a recreated screen still skips the stream query
        // for it.
        icicle.putString("LastBad7Html", lastBadHtml);

        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while it is showing. Otherwise
        // no key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);

        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);

        // Saved so that a recreated instance still knows to save, reload and show the refresh item
        // even while a manager job is running.
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // statusText is saved even when it is null. onCreate then skips setTrackTitle.
        icicle.putString(NOW_PLAYING_TITLE_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    // ---------- Playlist ----------
    private Playlist playlist;

    /**
     * Hands the expansion to Audio331466_PlaylistManager as a started service. The template
     * playlist carries only identity and modes, with no tracks. It travels through the manager's
     * static setCurrentPlaylist instead of the intent, and the resource ids tell the manager where
     * the file, title, description and type arrays live. The outcome arrives as PLAYLIST_EXPANDED
     * or as an ERROR broadcast.
     */
    private void expandPlaylist() {

        // Force a refresh
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331466_PlaylistManager.class);

        // Pass default playlist params
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id as the static playlist built in onCreate.
        builder.id = "Audio331466/playlist_19";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // This must be set before startService delivers the intent, because the manager takes the
        // playlist template from this static slot rather than from an extra.
        Audio331466_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass other extras
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331466_track_files);
        // The four array ids are passed as resource integers, and the manager resolves them
        // itself.
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331466_track_titles);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331466_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331466_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so an expanded playlist
        // saved here is the one that later loads read.
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331466_playlist.json");
        // Asks the manager to persist the expanded result, so onRestart can later find the SAVED
        // status and load it.
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Kick off expansion operation
        startService(intent);

        // Show animation
        startRefreshAnimation();

    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing adapter,
     * then restores the saved scroll position. Auto-play runs only when both the playlist and the
     * service are present. It starts only when the service is stopped, or paused on another
     * playlist, so a session on this playlist is not interrupted. Example: with AutoPlayTrack 3
     * while the service is paused on this playlist, nothing starts and autoPlayTrack is still
     * cleared to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331466));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs after every adapter change, so a manager reload lands on the row that saveListState
        // recorded.
        restoreListScroll();

        // Play here if requested
        if ((playlist != null) && (audioService != null)) {
            // An explicit track index takes precedence over the generic autoPlayPending request
            // and is consumed even when playback is not started.
            if (autoPlayTrack >= 0) {
                final boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    // Start player
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no explicit track and no pending request, there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                final boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Called by the adapter when a row is tapped. Tapping always plays that row, even when it is
     * already current.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0)
            return;

        // Play the track
        playTrack(position);
    }

    // ---------- Playback ----------
    // The service
    private AudioService audioService;
    // And actual playback state
    private boolean serviceBound = false;
    /**
     * True from the moment a bind is issued until the binding completes or onStop clears it.
     */
    private boolean bindPending = false;
    // And the class to manage connecting and communicating with it
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Reconciles playlists once the service is available. If the service holds a non-empty
        // playlist that isSameAs this one, the service's copy replaces the local one and the
        // adapter shows it. If the service holds nothing usable, the local playlist is handed to
        // the service. A non-empty service playlist that is not the same leaves both untouched.
        // Pending auto-play starts here because refreshPlaylistAdapter skips it while the service
        // is null.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Save server
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            // The flag is set before updateServiceState, although that method only tests
            // audioService.
            serviceBound = true;

            // Update service state
            updateServiceState();

            // Blink the time while paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // Reproduces the paused-state blink that AudioServiceReceiver starts for a Paused
                // broadcast, because the screen may have missed that broadcast while it was not
                // registered.
                startBlink();
            }

            // Get the persisted playlist
            if ((playlist != null) && (audioService != null)) {
                // The playlist reconciliation is skipped entirely when the local playlist is still
                // null, for example while a manager load is in flight.
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Only use if it has a track in it!
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Only the same playlist is adopted. A different non-empty playlist in the
                    // service keeps playing and this screen keeps its own list.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The startIndex and auto-play reset follows each point where this class
                        // hands a playlist to the service or adopts one from it.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // An empty or missing service playlist is replaced by this screen's list, so
                    // the play buttons have something to act on.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Kick off the auto-play if there is one
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent is started and both auto-play
                    // requests are consumed. Otherwise a pending request starts track 0.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Make sure shuffle and repeat icons are set correctly
            updateModeIcons();
        }
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The service reference remains until onDestroy, and onStart
            // will not rebind while bindPending stays true.
            serviceBound = false;
        }
    };

    /**
     * Returns null only when getPrefs returns null. Otherwise it returns OFF when nothing has been
     * saved. valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
     * name. setRepeatMode, the only writer in this class, stores name().
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same pattern for the shuffle mode: null without preferences, and SEQUENTIAL when nothing has
     * been saved. setShuffleMode is the only writer in this class.
     */
    private Playlist.PlaylistMode readSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Because readSavedRepeatMode yields OFF instead of null whenever preferences exist, the
     * playlist and service fallbacks are reached only when getPrefs returns null. The saved
     * preference therefore overrides the mode stored in the playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same precedence as getRepeatMode: saved preference first, then the local playlist, then the
     * service, and finally SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode result = readSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.playlistMode;
            }
            else if (audioService != null) {
                result = audioService.getPlaylistMode();
            }
            else {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads from the activity's own preferences file (getPreferences), not from the named file
     * behind getPrefs. When no index was saved, the list scrolls to position 0.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row, the playlist's player state and its current index in
     * the activity's own preferences file. Only listIndex is read back in this class.
     */
    private void saveListState() {
        if (layoutManager != null) {
            final int scrolledIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or a row taller than the screen. That case is stored as
            // 0.
            final int listIndex = (scrolledIndex == -1) ? 0 : scrolledIndex;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Get the edit context
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Record the playlist details
                    if (playlist != null) {
                        // playerState.name() assumes the state is non-null.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the changes
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu. The share item is forced into the toolbar when enabled and removed
     * otherwise. The refresh item is kept and remembered only while needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the share button
        if ( shareMenuEnabled ) {
            // Forcing SHOW_AS_ACTION_ALWAYS places share as a toolbar icon with its own drawable
            // instead of leaving it in the overflow.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Refresh button
        if ( needRefreshAction ) {
            // The item is stored so that startRefreshAnimation and stopRefreshAnimation can expand
            // and collapse its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now, and
            // startRefreshAnimation then clears the deferred flag.
            if ( startProgressWhenReady )
                startRefreshAnimation();
        } else {
            // Nulling refreshItem makes later spinner requests only set startProgressWhenReady,
            // which has no visible effect without the item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the radio entries in the shuffle and repeat submenus so they match the current modes
     * each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update shuffle menu item
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL maps to the on entry.
                int resId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem modeMenuItem = subMenu.findItem(resId);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        // Update repeat menu item
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int resId;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getRepeatMode returns a non-null value whenever preferences exist. An unknown
                // mode falls back to ticking the off entry.
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                final MenuItem modeMenuItem = subMenu.findItem(resId);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Cases that leave result false fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Go to the current track
            case R.id.goto_current_track: {
                // This option shows the no-current-track toast and reports the item as handled.
                Toast.makeText(Audio331466.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh : {
                // The scroll position is saved before expanding, so that when PLAYLIST_EXPANDED
                // arrives, refreshPlaylistAdapter restores it over the new list.
                saveListState();

                expandPlaylist();

                result = true;
                break;
            }
            // The repeat options act only when a playlist exists. Without one, result stays false
            // and the superclass receives the item.
            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // The shuffle options apply even without a playlist, because setShuffleMode still
            // stores the preference. result is left false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            // Share text priority: first the service's now-playing text, unless it is empty or the
            // no-track string, plus the URI of a remote current item. Without a service track, the
            // description of the playlist's current item is used. When both give nothing, a
            // listening-to line with the app name is used. Example: now-playing title Song with a
            // remote item at URI U gives listening_to filled with Song, then a space and U.
            case R.id.share : {

                String shareWhat = "";

                // Share what's playing, if anything
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    // The no-track placeholder is not worth sharing, so it counts as having no
                    // title.
                    boolean tracked = (title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track));
                    if (tracked) {
                        shareWhat = getString(R.string.listening_to, title);
                    }

                    final AudioItem nowPlayingItem = audioService.getCurrentItem();
                    // Only remote items contribute their URI. A local or asset path would mean
                    // nothing to the recipient.
                    if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
                        if (shareWhat.length() > 0) {
                            shareWhat = shareWhat + " ";
                        }
                        shareWhat = shareWhat + nowPlayingItem.uri;
                    }
                }
                // Since there's nothing playing, share the current selection
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // This branch is reached only when the service has no track. A current index
                    // of -1 means nothing is selected.
                    shareWhat = describeTrack(playlist.getCurrentItem());
                }

                // Share the app if there's no other available
                String shareText = (shareWhat.length() == 0)
                        ? getString(R.string.listening_to, AppInfo.getAppName(Audio331466.this, appNameId))
                        : shareWhat;

                // Kick off the share event
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                // A plain-text ACTION_SEND lets the system chooser list any app that accepts
                // shared text.
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
                break;
            }
            // The stop intent is built from the service's own action and class, so it is delivered
            // through onStartCommand.
            case R.id.stop : {
                // Stop the player
                if (audioService != null) {
                    // Without a service nothing is sent, but the item still counts as handled.
                    startService( new Intent(audioService.getStopAction(),
                            null, Audio331466.this, audioService.getClass() ) );
                }

                result = true;
                break;
            }
        }

        if (result)
            return true;

        return super.onOptionsItemSelected(item);
    }



    // ---------- Context Menu ----------
    private int lastRotation = -1;

    /**
     * Remember which sound action and row are waiting on a permission. -1 in either field means
     * nothing is pending. They are reset once the permission or settings flow finishes or is
     * declined.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * A missing TelephonyManager is treated as having telephony. Only an explicit PHONE_TYPE_NONE,
     * such as on a Wi-Fi-only tablet, counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Every entry carries the row position as its item id, which onContextItemSelected reads back
     * with getItemId. The group picks the action. With the enable flags at their initial values,
     * share is the only one of the four optional entries that gets added.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemAdapterId) {
        // Positions outside the playlist produce an empty menu.
        if ( (playlist != null ) &&
                playlist.isValidIndex( itemAdapterId ) ) {

            AudioItem item = playlist.getItem( itemAdapterId );

            // A null item at a valid index still gets the optional and track-action entries, under
            // a generic header.
            if (item != null) {
                menu.setHeaderTitle( item.title );
                menu.add( GROUP_TRACK_INFO, itemAdapterId, 0, R.string.audio_context_menu_track_info );
            } else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            // A ringtone is offered only on devices with telephony. setAsSound repeats this check
            // in case the state has changed.
            if ( ringtoneEnabled && hasTelephony() )
                menu.add( GROUP_RINGTONE, itemAdapterId, 0, R.string.audio_context_menu_ringtone );
            if ( notificationSoundEnabled )
                menu.add( GROUP_NOTIFICATION_SOUND, itemAdapterId, 0, R.string.audio_context_menu_notification_sound );
            if ( alarmSoundEnabled )
                menu.add( GROUP_ALARM_SOUND, itemAdapterId, 0, R.string.audio_context_menu_alarm_sound );
            if ( shareEnabled )
                menu.add( GROUP_SHARE, itemAdapterId, 0, R.string.audio_context_menu_share );
            // Adds the download, play and cache entries for this row, using the same position as
            // item id.
            addTrackActions( menu, itemAdapterId, item );
        }
    }

    /**
     * Dispatches on the group id. Every handled group returns true, even when a precondition such
     * as a missing playlist means nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items whose id is -1 go straight to the superclass.
        int position = item.getItemId();
        if ( position == -1 )
            return super.onContextItemSelected( item );

        switch ( item.getGroupId() ) {
            // Track info
            case GROUP_TRACK_INFO:
                // pendingItem is set before showDialog, because onPrepareDialog for the progress
                // dialog reads it to start the fetch.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Ringtone
            case GROUP_RINGTONE:
                // Writing a system sound needs the write-settings grant first. Only when that is
                // held, which is always the case below API 23, does the flow move on to the
                // storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(GROUP_RINGTONE, position);
                    }
                    else {
                        requestSettingsPermission(GROUP_RINGTONE, position);
                    }
                }
                break;
            // Notification Sound
            case GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(GROUP_NOTIFICATION_SOUND, position);
                    }
                    else {
                        requestSettingsPermission(GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            // Alarm sound
            case GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(GROUP_ALARM_SOUND, position);
                    }
                    else {
                        requestSettingsPermission(GROUP_ALARM_SOUND, position);
                    }
                }
                break;
            // Share item
            case GROUP_SHARE:
                // The share text is built from describeTrack. A missing playlist or item shows a
                // toast instead and no chooser opens.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String shareWhat = describeTrack(trackItem);
                            String shareText = (shareWhat.length() == 0)
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId))
                                    : shareWhat;
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            // Download item and play it when ready
            case GROUP_PLAY:
                // Downloads the track and plays it once done. A PLAY intent for AudioService is
                // wrapped in a PendingIntent and given to the cache service. That intent carries
                // the index, the playlist id and a nested PendingIntent that reloads the saved
                // playlist file. Live streams and non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Live streams have no finite file to download, so both download actions skip
                    // them.
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Use a pending intent to start playback once downloaded
                        int downloadReqId = RequestCodes.next();
                        // Each PendingIntent gets a fresh request code from RequestCodes.next.
                        // With flags 0, the platform returns an existing PendingIntent whose
                        // intent matches apart from its extras, which would then carry another
                        // track's index.
                        Playlist playlistSendIt = playlist;
                        String title = trackItem.title;

                        // The play intent targets AudioService directly rather than
                        // audioService.getClass(), because the service may not be bound when the
                        // download completes.
                        Intent playIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra( "com.mivorio.dev704580.app802972.extra.TRACK_INDEX", position );
                        playIntent.putExtra( "com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0 );
                        if (playlistSendIt != null)
                            playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", playlistSendIt.id);
                        // The prefix identifies this screen's playlist manager, so the service can
                        // use it when handling the playlist extras.
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX", Audio331466_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", title);
                        }
                        // Lets the service load the playlist
                        Intent loadIntent = Audio331466_PlaylistManager.createLoadIntent(this, "Audio331466_playlist.json");
                        // The nested load intent names the same file that savePlaylist writes, so
                        // the service reloads this playlist even if this screen has been
                        // destroyed.
                        playIntent.putExtra( "com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0) );

                        // getService yields an intent that starts or reaches AudioService when the
                        // cache service fires it after the download.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                downloadReqId,
                                playIntent,
                                0 );
                        // A null PendingIntent means nothing can trigger playback later, so the
                        // user is told and no download is started.
                        if ( pendingIntent != null ) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a started-service DOWNLOAD intent with AUTOPLAY set and
                            // the PendingIntent attached.
                            if ( cacheService != null ) {
                                cacheService.startDownload( trackItem.uri, false, true, pendingIntent );
                            } else {
                                Intent cacheIntent = new Intent( "com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", trackItem.uri );
                                cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true );
                                cacheIntent.putExtra( "com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", pendingIntent );
                                startService( cacheIntent );
                            }
                        } else {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                break;
            // Download item
            case GROUP_ENQUEUE:
                // Trigger a download/cache
                if (playlist != null) {
                    // Queues a download without playback. The unbound path sends the same DOWNLOAD
                    // action with AUTOPLAY false and no play intent.
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // download(uri) is used here, while the play path calls startDownload with
                        // a PendingIntent.
                        if (cacheService != null)
                            cacheService.download(trackItem.uri);
                        else {
                            Intent cacheIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancel download
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling requires a bound cache service. There is no intent-based fallback for
                // it.
                if ( ( playlist != null ) && ( cacheService != null ) ) {
                    AudioItem trackItem = playlist.getItem( position );
                    if ( trackItem != null )
                        cacheService.cancelDownload( trackItem.uri );
                }
                break;
            // Play item
            case GROUP_PLAY_FROM_ITEM: {
                // Both play groups start the row from the beginning of playTrack's flow. Resume
                // behaviour, if any, is left to the service.
                playTrack(position);

                break;
            }
            case GROUP_REPLAY: {
                playTrack(position);

                break;
            }
            // Pause item
            case GROUP_PAUSE: {
                // Pause, stop and reset act on the service only when that row is the service's
                // current item in this same playlist. A tap on any other row does nothing but
                // still returns true.
                if ( ( audioService != null ) &&
                        ( playlist != null ) ) {
                    // Both conditions are needed: the same index in a different playlist is a
                    // different track.
                    boolean isItemPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex( position );
                    if ( isItemPlaying ) {
                        // The same startIndex and auto-play reset precedes each pause or stop
                        // request.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getPauseAction(),
                                null, this, audioService.getClass() ) );
                    }
                }
                break;
            }
            // Stop item
            case GROUP_STOP: {
                if ( ( audioService != null ) &&
                        ( playlist != null ) ) {
                    boolean isItemPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex( position );
                    if ( isItemPlaying ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getStopAction(),
                                null, this, audioService.getClass() ) );
                    }
                }
                break;
            }
            // Reset item
            case GROUP_RESET: {
                // Resets the row's saved progress. A row that is currently playing is also sought
                // to position 0. Progress is cleared in the cache service only when it is bound,
                // so a non-playing row with no bound service is left unchanged and the list is not
                // redrawn.
                boolean itemReset = false;
                if ( ( audioService != null ) &&
                        ( playlist != null ) ) {
                    // The row counts as playing only when it is this playlist's current index and
                    // the service holds this playlist.
                    boolean isItemPlaying = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex( position );
                    if ( isItemPlaying ) {
                        // Reset the track
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );
                        if ( cacheService != null )
                            cacheService.setProgress(playlist.getTrackUri( position ), 0);
                        itemReset = true;
                    } else if ( cacheService != null ) {
                        // A row that is not playing only loses its stored progress, which is what
                        // the adapter shows.
                        cacheService.setProgress(playlist.getTrackUri( position ), 0);
                        itemReset = true;
                    }
                    // The whole list is redrawn because the adapter reads progress from the cache
                    // service when binding rows.
                    if (itemReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case GROUP_DELETE_CACHE: {
                // Deletes the cached file for the row. When the cache service is not bound, a
                // DELETE intent with the track URI is sent instead.
                if ( playlist != null ) {
                    AudioItem trackItem = playlist.getItem( position );
                    if ( trackItem != null ) {
                        // Only the cached file for this URI is targeted. The playlist entry itself
                        // remains.
                        if ( cacheService != null ) {
                            cacheService.deleteCache( trackItem.uri );
                        } else {
                            Intent cacheIntent = new Intent( "com.mivorio.dev704580.app802972.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", trackItem.uri );
                            startService( cacheIntent );
                        }
                    }
                }
                break;
            }
            default:
                // Unknown groups belong to menus built elsewhere, so the superclass decides their
                // result.
                return super.onContextItemSelected(item);
        }
        // Reached by every handled group that has not already returned.
        return true;
    }

    // ---------- Context Menu Support ----------
    private void requestWritePermission(final int type, final int index) {
        // Second step of the set-as-sound flow. It records the pending action, then checks the
        // storage write permission. When granted, setAsSound runs at once with the sound type for
        // the group. Otherwise it either shows a rationale or requests the permission directly,
        // using the group as request code so that onRequestPermissionsResult knows which sound was
        // asked for.
        pendingType = type;
        pendingTrackIndex = index;

        // WRITE_EXTERNAL_STORAGE is checked because SetRingtoneService is given the track to place
        // where the system can use it as a sound.
        int permissionStatus = ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if ( permissionStatus != PackageManager.PERMISSION_GRANTED ) {
            final boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The rationale is shown only when the platform says the user has refused before. A
            // plain request is made on first use.
            if ( shouldProvideRationale ) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch ( i ) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingType, which at this point equals the
                                // type argument stored a few lines above.
                                ActivityCompat.requestPermissions(Audio331466.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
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
            else {
                // Same request code convention as the rationale path: the group id.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Go ahead and set ringtone
            switch (type) {
                // Any type other than the three sound groups does nothing, but the pending fields
                // are still cleared below.
                case GROUP_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM_SOUND:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after a direct grant because nothing is waiting anymore.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a two-button dialog. The same listener serves both buttons and tells them apart by the
     * which argument. A back press or an outside tap reaches cancelListener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio331466.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Completes the storage permission request. An empty grantResults array, as when the request
     * is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch ( requestCode ) {
            case GROUP_RINGTONE:
                // The request code selects the sound type. pendingTrackIndex still holds the row
                // stored by requestWritePermission.
                if ( ( grantResults.length > 0 ) &&
                        ( grantResults[ 0 ] ==  PackageManager.PERMISSION_GRANTED ) )
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case GROUP_NOTIFICATION_SOUND:
                if ( ( grantResults.length > 0 ) &&
                        ( grantResults[ 0 ] ==  PackageManager.PERMISSION_GRANTED ) )
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GROUP_ALARM_SOUND:
                if ( ( grantResults.length > 0 ) &&
                        ( grantResults[ 0 ] ==  PackageManager.PERMISSION_GRANTED ) )
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step, used on API 23 and above when the app may not modify system settings. It
     * explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult re-checks the grant and continues with requestWritePermission.
     */
    private void requestSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch ( which ) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS needs a package URI in its data, or the
                        // settings screen does not know which app to show.
                        Intent intent = new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                        // 50 is the request code that onActivityResult tests. The pending fields
                        // stay set until the result arrives.
                        startActivityForResult(intent, 50);
                        break;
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

    /**
     * Below API 23 the check is not made and the method returns true, so the flow goes straight to
     * the storage permission.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * Validates in order, showing a toast and returning on the first failure: storage mounted,
     * playlist present, index valid with an item, item not a live stream, telephony when a
     * ringtone is requested. It then starts SetRingtoneService with the item, the playlist's
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        // Mount state is checked first because getSoundTypeName is used in its message, and that
        // method accepts only the three RingtoneManager types.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // isValidIndex guards getItem. A stale row index from before a reload yields the
        // could-not-get-item toast.
        AudioItem trackItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed content to use as a sound.
        if (trackItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds do not need telephony. Only ringtones are refused without
        // it.
        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service runs independently of this screen. Its RINGTONE_SET and ERROR broadcasts are
        // the ones SetRingtoneReceiver is registered for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", trackItem);
        // The folder lets the service resolve asset-relative track paths the same way
        // onPrepareDialog does.
        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                // Any other type throws IllegalArgumentException. Every caller in this class
                // passes one of the three constants.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * A read-only mount (MEDIA_MOUNTED_READ_ONLY) does not equal MEDIA_MOUNTED, so it counts as
     * not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Builds the "listening to" text for a track
    private String describeTrack(AudioItem item) {
        // Starts empty, so an item with neither title nor URI still yields the listening_to format
        // filled with an empty description.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Worked example: title T, artist A, no album and year Y gives T (A, Y). Album B
                // alone gives T (B). With no details at all, the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // Details are joined with ", " in the order artist, album, year, and missing
                    // parts are skipped without leaving an extra separator.
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items append a space and their URI after the title, so a recipient gets a
                // playable link.
                description = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                // Without a title the URI becomes the whole description. Without either,
                // description stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Every result is wrapped in the listening_to format, so callers never receive a plain
        // empty string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the icon, then stores
     * the mode. Menu selections pass null and show no toast, while indicator taps pass a message
     * that is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        // The service is updated first so playback follows the new mode even when no local
        // playlist exists yet.
        if (audioService != null)
            audioService.setRepeatMode(newRepeatMode);
        if (playlist != null)
            playlist.repeatMode = newRepeatMode;

        // Update UI
        updateRepeatIcon(newRepeatMode);

        // Update preferences after updating UI
        SharedPreferences prefs = getPrefs();
        // The preference is written after the UI update. getRepeatMode then returns this value on
        // later reads, because saved preferences take precedence.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // Null or empty messages are skipped, which keeps menu changes silent.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The local playlist is reshuffled on every switch to SHUFFLE, even when it is already in
     * SHUFFLE. The service's copy is reshuffled only when hasSameOrder reports that its order
     * differs from the local list's, so a service already sharing this order is not shuffled a
     * second time. The icon and the stored preference follow, as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.PlaylistMode newShuffleMode, String message) {
        if (playlist != null) {
            playlist.playlistMode = newShuffleMode;
            // Switching back to SEQUENTIAL only changes the mode. Restoring the original order is
            // up to Playlist.
            if (newShuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also need to update the service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The service playlist may be a different object from the local one, so its mode is set
        // separately.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = newShuffleMode;
            if (newShuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                // When the local playlist is null, the service copy is always shuffled.
                if (!((playlist != null) && servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update UI
        updateShuffleIcon(newShuffleMode);

        // Update preferences after updating UI
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }



    /**
     * Marks the index as current before anything else, so the selection is remembered even when
     * playback cannot start. It then checks that the adapter has an item at that row, hands the
     * playlist to the service and sends the play action with TRACK_INDEX. With no service or no
     * item it returns after only moving the current index.
     */
    private void playTrack(int trackIndex) {
        // Make sure we're always playing the current playlist
        if ((playlist != null))
            playlist.setCurrentIndex(trackIndex);

        // Check to see if the selected item can be played
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter lookup is the bounds check. A position past the end yields a null item and
        // stops here.
        AudioItem trackItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        // Without a service nothing is sent. Pending auto-play requests are handled later by
        // onServiceConnected.
        if ((trackItem == null) || (audioService == null))
            return;

        // The whole playlist is given to the service on each play, so next and previous follow
        // this list.
        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;
        audioService.setAutoPlay( false );

        // Start service
        Intent audioIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        // The index is the position in the local playlist, which the service now shares.
        audioIntent.putExtra( "com.mivorio.dev704580.app802972.extra.TRACK_INDEX", trackIndex);
        startService( audioIntent );

        // Forces setTrackTitle to look up the title view again on its next call.
        titleView = null;
        // audioService outlives the binding because onStop clears only serviceBound, so this can
        // run while unbound. In that case the method rebinds and onServiceConnected refreshes the
        // controls. Otherwise updateServiceState refreshes them now.
        if (!serviceBound) {
            bindPending = true;
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }
        else
            updateServiceState();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev704580.app802972.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both replace the local playlist with the
     * manager's current one, keep this screen's repeat and shuffle modes, point the service at it
     * and refresh the list and icons. LOADED also saves and updates the seek bar. NOT_LOADED falls
     * back to expanding, and only EXPANDED or ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A successful load of the saved file.
            if ("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before the swap. The service is repointed only
                // when it has no playlist or one that isSameAs the list being replaced, so another
                // screen's session is not hijacked.
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                // Get the old repeat modes first
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap, so the fresh playlist takes on the screen's
                // current modes instead of whatever the file contained.
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // Pull in fresh playlist
                final Playlist productionPlaylist = Audio331466_PlaylistManager.getCurrentPlaylist();
                // A null result leaves the current list and the service untouched.
                if (productionPlaylist != null) {
                    playlist = productionPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // syncServicePlaylist receives the new list, and its comparison with the
                    // playlist field sees the same object because the field was assigned just
                    // above.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // The playlist is saved right after loading, through the same file name and
                    // the manager's static slot.
                    savePlaylist();

                    // This repeats the handoff for the case decided before the swap.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the seek bar, times and title against the service now that the
                    // playlist identity may have changed.
                    updateServiceState();
                    if ( audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt by expansion, which also
                // saves it afterwards.
                expandPlaylist();
            }
            else if ("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as for LOADED, without the save (the manager was asked to save
                // after expanding) and without the seek-bar refresh.
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                // Get the old repeat modes first
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // Pull in fresh playlist
                final Playlist productionPlaylist = Audio331466_PlaylistManager.getCurrentPlaylist();
                if (productionPlaylist != null) {
                    playlist = productionPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            }
            else if("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus name. A missing extra is ignored.
                final String statusCode = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    // Only an expansion error changes the UI. Saving and loading errors leave the
                    // screen as it is.
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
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

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist, so another
     * screen's session never changes these controls. The service must also be known, because
     * isPlayingCurrentPlaylist returns false without it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            // A playback state change: the controls follow the new state and the list is redrawn
            // so each row shows its state.
            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as a PlaybackState name. PlaybackState.valueOf throws
                // NullPointerException for a missing extra and IllegalArgumentException for an
                // unknown name.
                final String state = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button shows, the blink stops and position and
                    // time restart at zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    // On stop, the title is blanked unless it already shows the no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Keeping the no-track text avoids replacing the placeholder with an empty
                        // label.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing calls updateServiceState, which also restarts the one-second
                    // position polling.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Redraws every row, since any row may have changed its playing or paused state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar has not been looked up, for
                // example after onStop nulls it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text shows the no-track string. A non-empty text received while
                // the service is stopped is shown as an empty title, unless the title is null or
                // already the no-track string, in which case the new text is shown.
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (!"com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded by the first test. For an ERROR broadcast, a non-null
                // message replaces the title.
                final String message = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Only onStop touches this field, cancelling and clearing any task it holds.
     */
    private CacheStateTask cacheTask;
    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * what the player is doing. It returns whether any record changed, so onPostExecute can redraw
     * the list. It reads activity fields from a worker thread, and activity must be assigned
     * before execute.
     */
    final class CacheStateTask extends AsyncTask {
        Audio331466 activity;

        @Override
        protected final void onPostExecute(Object o) {
            // Unboxes the Boolean returned by doInBackground. The adapter is refreshed only when
            // that value is true, the task was not cancelled and the list still exists.
            Boolean updated = ( Boolean ) o;
            if ( !isCancelled() &&
                    updated &&
                    activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist is read once for the null check. The loops below read activity.playlist
            // again on each access.
            Playlist currentPlaylist = activity.playlist;
            boolean updatesMade = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if ( ( currentPlaylist != null ) &&
                    ( activity.cacheService != null ) ) {
                // The caching settings are read once per pass, so a change during the pass takes
                // effect on the next pass.
                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a player, the pass also tracks which row is playing. Without one, only the
                // file reconciliation runs.
                if ( activity.audioService != null ) {
                    final boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared with each
                    // row instead of the service's item.
                    AudioItem currentItem = isPlayingCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each row, so onStop can end a long pass
                    // early.
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null )
                            continue;

                        String url = item.uri;
                        boolean isCurrentTrack = item.matches( currentItem );

                        // Get the cache state of item
                        if ( activity.cacheService.isTracked( url ) ) {
                            // getCacheItem is called only after isTracked confirms the URI has a
                            // record.
                            CacheItem cacheItem = activity.cacheService.getCacheItem( url );
                            // A record marked downloaded is cleared when caching is off or its
                            // file is gone.
                            if ( cacheItem.downloaded ) {
                                // Clear the downloaded state if the file doesn't exist
                                if ( !( cachingEnabled && activity.isCachedFileFound( cacheItem.fileName ) ) ) {
                                    activity.cacheService.setDownloaded( url, false );
                                    updatesMade = true;
                                }
                            } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                // A record in DOWNLOADED state without the downloaded flag gets
                                // the flag when the file exists and is reset to NONE otherwise.
                                if ( cachingEnabled && activity.isCachedFileFound( cacheItem.fileName ) )
                                    activity.cacheService.setDownloaded( url, true );
                                else
                                    activity.cacheService.setStatus( url, CacheItem.CacheState.NONE );
                                updatesMade = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued rows that can be downloaded are
                            // started. Otherwise PLAYING or STREAMING records for rows that are
                            // not the current track are set to STOPPED.
                            if ( autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED ) {
                                if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    activity.cacheService.download( item.uri );
                                }
                            }
                            // Stop items that aren't playing anymore
                            else if ( ( ( cacheState == CacheItem.CacheState.PLAYING ) ||
                                    ( cacheState == CacheItem.CacheState.STREAMING ) ) &&
                                    ( !isPlayingCurrentPlaylist || !isCurrentTrack ) ) {
                                // cacheState was read before any setStatus above, so this decision
                                // uses the state as the pass found it.
                                activity.cacheService.setStatus( url, CacheItem.CacheState.STOPPED );
                                updatesMade = true;
                            }
                        }

                        // Update current track cache
                        if ( isPlayingCurrentPlaylist &&
                                isCurrentTrack ) {
                            // The current row's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if ( activity.audioService.isPlaying() ) {
                                if ( activity.audioService.isStreaming() )
                                    activity.cacheService.setStatus( url, CacheItem.CacheState.STREAMING );
                                else
                                    activity.cacheService.setStatus( url, CacheItem.CacheState.PLAYING );
                            } else {
                                // In any other player state the row is skipped and updatesMade is
                                // left unchanged.
                                if ( !activity.audioService.isPaused() )
                                    continue;
                                activity.cacheService.setStatus( url, CacheItem.CacheState.PAUSED );
                            }
                            updatesMade = true;
                        }
                    }

                } else {
                    // Without a player only the downloaded-flag and file checks run, with the same
                    // rules as above.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item == null )
                            continue;

                        String url = item.uri;

                        // Get the cache state of item
                        if ( activity.cacheService.isTracked( url ) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem( url );
                            // A downloaded row whose file exists is left alone. Otherwise its flag
                            // is cleared.
                            if ( cacheItem.downloaded ) {
                                if ( cachingEnabled && activity.isCachedFileFound( cacheItem.fileName ) )
                                    continue;
                                activity.cacheService.setDownloaded( url, false );
                            } else {
                                // Rows in states other than DOWNLOADED are skipped.
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                    continue;
                                if ( cachingEnabled && activity.isCachedFileFound( cacheItem.fileName ) )
                                    activity.cacheService.setDownloaded( url, true );
                                else
                                    activity.cacheService.setStatus( url, CacheItem.CacheState.NONE );
                            }
                            updatesMade = true;
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService service = activity.cacheService;
            }

            // Returned as a Boolean through the untyped AsyncTask.
            return updatesMade;
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * A null or empty name, or an unbound cache service, counts as not found without touching the
     * file system.
     */
    private boolean isCachedFileFound(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Common end point of every track-info path, called from task listeners or handler posts. It
     * clears the task and pending item, then on the handler's thread closes the progress dialog,
     * builds the texts and opens the info dialog. Stream statistics are added only for a real
     * StreamInfo. Null or StreamInfo.empty() give the item's title and no stream section.
     */
    private void loadTrackInfo( final AudioItem item, final StreamInfo streamInfo ) {
        // Cleared at once, before the posted work runs, so a progress-dialog cancel arriving in
        // between finds no task to cancel.
        trackInfoTask = null;
        pendingItem = null;

        // The dialog work is posted because listeners may call this off the main thread, and
        // managed dialogs must be shown on it.
        if (handler != null) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instance, so the next showDialog
                    // creates a fresh one.
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    // The platform line separator joins the sections.
                    String crlf = System.getProperty( "line.separator" );

                    // Compile title text
                    if ( streamInfo != null &&
                            streamInfo != StreamInfo.empty() ) {
                        // A non-empty song title from the stream is added below the item's title
                        // with a blank line between them.
                        if ( streamInfo.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + crlf + crlf + streamInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status reads as online. The listener, peak, maximum and
                        // bitrate lines follow, each from its own format string.
                        trackInfoShoutcast = getString( streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) +
                                crlf +
                                getString( R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners ) +
                                crlf +
                                getString( R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners ) +
                                crlf +
                                getString( R.string.metadata_max_listeners,
                                        streamInfo.maxListeners ) +
                                crlf +
                                getString( R.string.metadata_bitrate,
                                        streamInfo.bitrate );
                    } else {
                        // Non-stream items, and streams without usable info, have no stream
                        // section. The empty string makes onPrepareDialog hide it.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Compile descriptive text
                    trackInfoArtist = "";
                    // Artist, album and year are set to empty here, so onPrepareDialog hides those
                    // three sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes straight from the playlist item. Null or empty hides
                    // its section.
                    trackInfoDescription = item.description;

                    // Reset scroll position
                    trackInfoScrollY = 0;

                    // Show dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, because onPrepareDialog fills the view only
                    // while it is true.
                    showDialog(DIALOG_TRACK_INFO);
                }
            } );
        }
    }

    // ---------- Track Info ----------
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids for showDialog and removeDialog. DIALOG_TRACK_INFO shows the result, and
     * this id is the indeterminate wait shown while the info is fetched.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Created in onCreateDialog and read by onPrepareDialog and onSaveInstanceState. It stays null
     * until the info dialog is first created.
     */
    private View trackInfoView;

    /**
     * These fields hold the texts of the last info dialog. They are saved in the bundle, so a
     * recreated dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is saved as a Parcelable, so when the managed
     * progress dialog is restored after recreation, onPrepareDialog finds the item and starts the
     * fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile because StreamInfoTask's listener writes it while onPrepareDialog reads it.
     */
    volatile String lastBadHtml;

    /**
     * Returns false for a null URI or for the URI that last failed. In that case the stream query
     * is skipped and the dialog opens with empty stream info.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) &&
                !html.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs. Filling in content happens in onPrepareDialog, which runs on
     * every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Load track info view
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is created, and trackInfoView is
                // replaced with it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // The AlertDialog wraps the inflated view. Its OK button and cancel both clear
                // showingTrackInfo, so a later recreation does not treat the dialog as open.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate because none of the info tasks report progress.
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the wait stops the task and forgets the item. Without
                                // a task, nothing else happens and the managed dialog is kept for
                                // reuse.
                                if ( trackInfoTask != null ) {
                                    trackInfoTask.cancel( true );
                                    trackInfoTask = null;
                                    pendingItem = null;

                                    // removeDialog is used rather than dismiss, so the next
                                    // request creates a fresh dialog.
                                    removeDialog( DIALOG_GETTING_TRACK_INFO );
                                }
                            }
                        } );
                break;
            }
            default: {
                // Other ids are left to the superclass, which may return null.
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, it fills each section from the trackInfo fields. For the progress
     * dialog, it starts the fetch, so every show of the wait dialog begins a new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {

                // Nothing is filled unless the info is marked as showing and the view exists.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    // Title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the no-title text instead of a blank
                        // line.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows or hides its heading, divider line and text together,
                    // depending on whether its text is non-empty. The album, year, stream and
                    // description sections below follow the same rule.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream section is non-empty only for live streams whose StreamInfo was
                    // usable.
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // The scroll offset is restored only in this branch, so a dialog without a
                    // description keeps its default scroll.
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll back to where we were
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the view has been laid out;
                                // scrolling earlier would be clamped to zero height.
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
                break;
            }
            // This is where the fetch starts. Live streams query stream info unless their URI last
            // failed. Assets are read through an AssetFileDescriptor from playlist.folder plus the
            // item URI. Other items go to LocalInfoTask with the URI. Example: folder audio and
            // URI a.mp3 open audio/a.mp3.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if ( item != null ) {

                    // Live streams carry no file tags, only server metadata.
                    if ( item.type.isLiveStream() ) {
                        // Get the stream info
                        if ( isNewBadHtml( item.uri ) ) {
                            // pendingItem is assigned again here so it stays set while the task
                            // runs, and loadTrackInfo clears it at the end.
                            pendingItem = item;

                            // A successful stream query ends in loadTrackInfo. onError only
                            // records the URI for the two listed codes.
                            StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    loadTrackInfo( item, streamInfo );
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Only the failures a retry would not mend keep the URI as bad.
                                    if (code == -3 || code == -1) {
                                        // Recording the URI makes isNewBadHtml false for it, so
                                        // the next request for this stream goes directly to
                                        // loadTrackInfo with StreamInfo.empty().
                                        lastBadHtml = uri;
                                    }
                                }
                            };

                            // The task is stored before execute, so a cancel from the progress
                            // dialog can reach it right away.
                            StreamInfoTask streamInfoTask = new StreamInfoTask( listener );
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute( new String[]{ item.uri } );
                        } else {
                            // A stream whose URI failed last time still gets a dialog, without the
                            // stream section.
                            loadTrackInfo( item, StreamInfo.empty() );
                        }
                    } else {
                        pendingItem = item;

                        // Shared by the asset and local tasks. A null TrackInfo still opens the
                        // dialog with the item's own title and description.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The tags go to the item; its title and description stay.
                                if (info != null) {
                                    item.artist = info.artist;
                                    item.album = info.album;
                                    item.year = info.year;
                                }

                                // Passing null as stream info selects the non-stream branch in
                                // loadTrackInfo.
                                loadTrackInfo( item, null );
                            }
                        };

                        // Assets are opened from the APK through the AssetManager. Anything else
                        // is handed to LocalInfoTask by URI.
                        if (item.isAsset() ) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // A null or empty folder means the URI is used as the asset path
                                // unchanged.
                                String filePath = ((assetFolder != null) && (!"".equals(assetFolder)))
                                        ? assetFolder + "/" + fileName
                                        : fileName;

                                // openFd throws IOException (FileNotFoundException) when the asset
                                // is missing or stored compressed.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            }
                            catch (IOException e) {
                                // On failure the task is dropped and the dialog still opens
                                // through a posted loadTrackInfo with null info.
                                e.printStackTrace();

                                // Cleared here because the task never started and loadTrackInfo
                                // runs only later, from the post.
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {

                            // LocalInfoTask receives the item URI as its only parameter.
                            LocalInfoTask localInfoTask = new LocalInfoTask( listener );
                            trackInfoTask = localInfoTask;
                            localInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example after a cancel, the wait dialog is removed
                    // through a post instead of being left open.
                    if ( handler != null ) {
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                removeDialog( DIALOG_GETTING_TRACK_INFO );
                            }
                        } );
                    }
                }
            }
        }
    }

    // ---------- Refresh ----------
    private MenuItem refreshItem;

    /**
     * Handles the return from the system write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code sent by requestSettingsPermission.
        if ( requestCode == 50 ) {
            // resultCode is not consulted. The grant is checked again with canWriteSettings
            // instead.
            if ( canWriteSettings() ) {
                // Continue with the pending request
                if ( ( pendingType != -1 ) && ( pendingTrackIndex != -1 ) ) {
                    // Continues with the storage permission for the same sound type and row.
                    requestWritePermission( pendingType, pendingTrackIndex );
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady, which onCreateOptionsMenu honours once it has the item.
     */
    private void startRefreshAnimation() {
        if ( refreshItem == null )
            startProgressWhenReady = true;
        else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred request, so a
     * late menu creation does not start a spinner.
     */
    private void stopRefreshAnimation() {
        if ( refreshItem != null )
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    // ---------- Play/pause/stop handling ----------
    private String statusText;

    // Playback controls
    private SeekBar seekBar;
    /**
     * The time labels are looked up lazily by setTimeCurrent and setTimeTotal and are kept across
     * onStop, unlike titleView and seekBar.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled by onStop and playTrack, so setTrackTitle re-finds the view.
     */
    private TextView titleView;

    /**
     * Looked up in onCreate and again on demand in updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Playback preferences
    private boolean ringtoneEnabled = false;
    /**
     * These enable flags are not changed anywhere in this class, so the ringtone, notification and
     * alarm entries stay off while share stays on.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Controls the per-track share entry in the context menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheConnectionHelper pendingLoader;

    // Blinker
    private boolean blinkVisible = false;
    /**
     * Each time the timer runs this, the current-time label flips between visible and invisible.
     * stopBlink forces it visible again. Runs are ignored until the label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {

        @Override
        public void run() {

            // Checked on every run, so the blink does nothing until setTimeCurrent has found the
            // view.
            if ( currentTimeView != null ) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Created on the thread constructing the activity, which is the main thread, so the posts in
     * loadTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position every 1000 ms through the seek bar's message queue. It
     * reschedules only while the service is playing, so it stops by itself on pause or stop, and
     * also once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable(){
        @Override
        public void run() {

            // Update SeekBar and Current Time
            if ( audioService != null ) {
                // Ends the polling chain once the seek bar has been released.
                if ( seekBar == null )
                    return;

                // -1 means no position is available. The seek bar clamps it to its minimum and the
                // label shows 0:00.
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    Audio331466.this.setTimeCurrent(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    Audio331466.this.setTimeCurrent("0:00");
                }

                // Reenable updates
                if (audioService.isPlaying()) {
                    // postDelayed on the view ties the callback to the view's attachment and the
                    // main thread.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Created and registered in onStart, unregistered and nulled in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set once in onCreate. It is needed for both registering and unregistering the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Re-reads the seek bar and syncs all controls from the service. When this screen's playlist
     * is loaded in the service, it sets the maximum to the duration, fills in position and total
     * time, sets the title if none is shown yet, starts polling while playing and installs a seek
     * listener. Otherwise the controls are disabled and reset to 0:00 and the no-track title.
     */
    private void updateServiceState() {
        // Looked up on every call because onStop nulls the field.
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );

        if ( seekBar != null ) {
            // The session counts as this screen's whenever the service holds this playlist,
            // whether it is playing, paused or stopped.
            boolean isPlayingCurrentPlaylist = ( audioService != null && isPlayingCurrentPlaylist() );
            if ( isPlayingCurrentPlaylist ) {
                seekBar.setEnabled( true );

                // With no track loaded, only the position is reset. The title and times keep their
                // current text.
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, so seek positions and progress use
                    // the same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set only when none is shown or it is the no-track text, so a
                    // title received from a broadcast is not overwritten.
                    if ( ( titleView == null ) ||
                            ( statusText == null ) ||
                            ( statusText.equals( getString( R.string.no_track ) ) ) )
                        setTrackTitle( audioService.getNowPlayingText() );

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress( progress );
                        Audio331466.this.setTimeCurrent(TimeFormatter.format( progress ));
                    } else {
                        seekBar.setProgress( 0 );
                        Audio331466.this.setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if ( duration != -1 ) {
                        Audio331466.this.setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        Audio331466.this.setTimeTotal("0:00");
                    }

                    // Starts the polling chain. Each call while playing posts another updater.
                    if ( audioService.isPlaying() ) {
                        // Reenable updates
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }

                } else {
                    // Keeps the seek bar enabled but at zero when the service has no track.
                    seekBar.setProgress(0);
                }

                // Installed again on each call. The listener re-checks isPlayingCurrentPlaylist
                // because the service may have switched playlists since it was installed. Only
                // user drags seek, while the label follows every user change.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Changes made by setProgress in this class arrive with fromUser false and
                        // are ignored.
                        if ( fromUser && audioService != null ) {
                            // Seek to specified position
                            if ( isPlayingCurrentPlaylist() )
                                audioService.seekTo( progress );
                            // Display new play position in hours:minutes:seconds
                            Audio331466.this.setTimeCurrent(TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                } );

                // The play/pause pair follows the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist, or none, is in the service, so the controls return to their
                // idle state and all rows are redrawn.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // The redraw clears any playing marker that rows may still show from an earlier
                // session.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager service to read the saved file, passing maxAgeMs as MAX_AGE_MILLISECS. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent(
                "com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.action.LOAD",
                null,
                this,
                Audio331466_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331466_playlist.json");
        // The value is passed as a long, so the manager must read it with getLongExtra.
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService( intent );
    }

    /**
     * Sends the playlist for saving. The playlist itself goes through the manager's static
     * setCurrentPlaylist and only the file name is in the intent. PLAYLIST_SAVED needs no action
     * here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.action.SAVE",
                null,
                this,
                Audio331466_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331466_playlist.json");
        // Set before the intent is sent, so the manager sees this playlist when it handles SAVE.
        Audio331466_PlaylistManager.setCurrentPlaylist(playlist);
        startService( intent );
    }

    /**
     * True when the service's playlist isSameAs this screen's, whether or not playback is active.
     * False when the service or the local playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ( audioService != null &&
                ( playlist != null ) &&
                playlist.isSameAs(audioService.getPlaylist()) );
    }

    // Points the service at the given playlist, keeping the track that is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist equals the current one, only the player state is copied before
        // the handoff. Otherwise a different playlist, one that is not isSameAs, leaves the
        // service alone. For the same playlist in a new form, the service's current index is
        // reused only if it still holds the item being played. If not, the item is looked up in
        // the new list by identity and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Compared with the playlist field, which both callers have already set to
                // newPlaylist.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // Another screen's session must not be replaced, so the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list reports index -1 while it plays X, and the new
                    // list holds X at position 6. indexOf returns 6, and the new list's current
                    // index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();
                    // The index is trusted only when the service's list and player agree on the
                    // item at that index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // When identity fails, for example because the new list holds fresh
                            // copies of the items, indexOfUri matches by URI.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one past the end of the new list, leaves its current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the live player state into the new list, so the rows keep showing it.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist or the same one, and the new list replaces
            // it in both cases.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both icons are derived from the resolved modes, so saved preferences determine what is
     * shown.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The pause button shows only while playing and only when the session belongs to this
     * playlist. In every other case the play button shows. Example: another screen's track is
     * playing, so isPlaying is true but the session is not this screen's, and play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlayingCurrentPlaylist also covers a missing service.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById( R.id.play );
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle drawable and use the dimmed accent. SHUFFLE
     * only switches the tint to the full toolbar colour and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // shuffleMode comes from getShuffleMode or from a caller's constant, so it is non-null
            // whenever preferences exist.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the repeat drawable dimmed. ALL_TRACKS uses it in full colour.
     * ONE_TRACK switches to the repeat-one drawable in full colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The separate drawable is what tells single-track repeat apart from repeating
                // all.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so consecutive messages replace the text of one toast instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Null or empty messages are ignored. The toast is created lazily with an empty text and then
     * given the message.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Looks up the total-time label once and keeps it. A missing view makes the call a no-op.
     */
    private void setTimeTotal( String time ) {
        if ( totalTimeView == null )
            totalTimeView = ( TextView ) findViewById( R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setText( time );
    }

    /**
     * Same lazy lookup for the current-time label, which the blink timer also uses once it is set.
     */
    private void setTimeCurrent( String time ) {
        if ( currentTimeView == null )
            currentTimeView = ( TextView ) findViewById( R.id.time_current );
        if ( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
    }

    /**
     * Stores the title in statusText, which other checks compare with the no-track text and
     * onSaveInstanceState saves.
     */
    private void setTrackTitle(String title) {

        // Updated even when the view is missing, so the saved state and later comparisons still
        // see the latest title.
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Used for the Stopped state. It looks up the seek bar if needed and zeroes the position and
     * its label.
     */
    private void resetSeekBar() {
        if ( seekBar == null )
            seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        if ( seekBar != null )
            seekBar.setProgress( 0 );
        setTimeCurrent("0:00");
    }

    /**
     * Starts the blink timer. The label toggles only once currentTimeView is known.
     */
    private void startBlink() {
        if ( blinkTimer != null )
            blinkTimer.start();
    }

    /**
     * Stops blinking only when the label is known, then forces it visible so a stop mid-cycle
     * cannot leave it hidden.
     */
    private void stopBlink() {
        if ( ( blinkTimer != null ) &&
                ( currentTimeView != null ) ) {
            blinkTimer.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    // Preferences accessor
    private SharedPreferences getPrefs() {
        // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, written by setRepeatMode
        // and setShuffleMode. The scroll state uses the activity's own getPreferences file
        // instead.
        return getSharedPreferences( "com.mivorio.dev704580.app802972.AudioActivity", MODE_PRIVATE);
    }

    /**
     * -1 means no auto-play request. onCreate sets it from the launch intent, and it is cleared
     * once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Click handler
    @Override
    public void onClick(View view) {
        // Routes the transport and indicator buttons by view id. Play and pause go to the service
        // as started intents. Previous and next go to the service only during this playlist's
        // session, and otherwise just move the local selection. Shuffle toggles, and repeat cycles
        // OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a toast.
        if (view == null)
            return;

        // Start player for current index
        final int id = view.getId();
        // Play hands the local playlist to the service first, so the index refers to this list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                // The current index of the playlist is used, or 0 without a playlist. An index of
                // -1 from an empty selection is passed through unchanged.
                int trackIndex = ( playlist != null ) ? playlist.getCurrentIndex() : 0;
                Intent audioIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                audioIntent.putExtra( "com.mivorio.dev704580.app802972.extra.TRACK_INDEX", trackIndex );
                audioIntent.putExtra( "com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0 );

                startService( audioIntent );
            }
        }
        // Pause the player. User can restart the player.
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService( new Intent( audioService.getPauseAction(),
                        null, this, audioService.getClass() ) );
            }
        }
        // Stop the player. User must press 'play' to restart it.
        else if (id == R.id.stop) {
            // Stop the player
            if (audioService != null) {
                startService( new Intent( audioService.getStopAction(),
                        null, Audio331466.this, audioService.getClass() ) );
            }
        }
        // Previous track
        else if ( id == R.id.prev ) {
            // During this playlist's session, the service moves to the previous track. Otherwise
            // only the local selection moves back and the list redraws, so the next play starts
            // there.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            else if (playlist != null) {
                // Go to previous track
                playlist.previous();

                // Update the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                Toast.makeText(Audio331466.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        // Next track
        else if (id == R.id.next) {
            // Same rule for next. MANUAL tells the playlist the advance came from the user.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            else if (playlist != null) {
                // Go to next track
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Update the UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
                Toast.makeText(Audio331466.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        // Shuffle indicator
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL is treated as
            // on, so the tap turns it off.
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        // Repeat indicator
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycle example: OFF goes to ONE_TRACK, which goes to ALL_TRACKS, which goes back to
            // OFF. An unknown mode matches no case and nothing changes.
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
            }
        }
    }

    // Service connection
    private AudioCacheService cacheService;
    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect. The cacheService reference
     * itself is never cleared.
     */
    private boolean cacheBound;
    /**
     * Connection for the cache service. It keeps the instance for the download, cancel, reset and
     * delete actions and prepares its data files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Connection for the cache service; it keeps the instance for the download, cancel, reset
        // and delete actions and prepares its data files.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through serviceReference, as the player connection
            // does.
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;

            // Set the database file
            cacheService.setCurrentFile( "audio_cache.dat" );
            // setCurrentFile is called before loadAndMerge, so the merge of this screen's file
            // runs with the common file already selected.
            cacheService.loadAndMerge( "Audio331466_cache.dat" );
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag and pendingLoader are cleared. Code holding cacheService keeps calling
            // it until the next connect replaces it.
            cacheBound = false;
            pendingLoader = null;
        }
    };
}
