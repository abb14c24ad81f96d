/*
 * Runs a playlist screen for audio tracks: a RecyclerView of rows, transport buttons, a seek bar,
 * shuffle and repeat toggles, and per-row context actions such as track info, sharing, downloads
 * and setting a track as a ringtone. onCreate either builds a fixed playlist from array resources
 * or asks Audio331184_PlaylistManager to load or expand one, and that service answers with local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers the receivers, and onStop saves, unbinds and unregisters them. Whenever isSameAs
 * reports a match, the activity adopts the service's Playlist object, so both share one current
 * index and one set of modes.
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
 * The activity is its own click listener for the transport and indicator buttons, and its own
 * row-click and row-context-menu listener for the adapter built in updatePlaylistView.
 */
public class Audio331184 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds the playlist rows. Its adapter is created lazily by updatePlaylistView, and many
     * handlers reach it through getAdapter() to call notifyDataSetChanged after state changes. It
     * is used without a null check in several places, so the layout must contain R.id.recycler.
     */
    protected RecyclerView playlistView;
    /**
     * Drives the list and is also the source and target of the saved scroll position ("listIndex")
     * that saveListState writes and restoreScrollPosition reads.
     */
    protected LinearLayoutManager layoutManager;

    @Override
    protected void setContentView() {
        // Inflates audio_main. onCreate later looks up the music_controls stub, the recycler, the
        // transport buttons and contentAdLayout in this layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * The override has an empty body and does not call super, so this activity runs no code of its
     * own when the user leaves through Home or the recents list.
     */
    @Override
    protected void onUserLeaveHint() {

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

    /**
     * Local broadcasts only. onStart registers the three receivers with it and onStop unregisters
     * them, so playback, ringtone and playlist events reach the activity only between those two
     * calls. It must be set in onCreate before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The working playlist shown in the list. It is replaced when a static playlist is built, when
     * a loaded or expanded playlist arrives by broadcast, and in onServiceConnected with the
     * service's own object when isSameAs matches. After that, changes to modes or the current
     * index affect what the service plays.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. onStop unbinds but
     * keeps this reference, so handlers running after onStop still see the old service. Almost
     * every use is null-checked because the connection arrives asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Last toolbar swatch colour received in onToolbarSwatchReady. A value of -1 from the caller
     * leaves it unchanged.
     */
    private int swatchColor;
    private CacheConnectionHelper pendingCacheRequest;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise. While it
     * is null, startRefreshAnimation can only record its request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu replays it, and the flag is saved in instance state so a recreated
     * activity still shows the animation. stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded. It decides whether the refresh menu item is kept or
     * removed from the inflated menu, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view exists yet. Several
     * places compare it with the no_track string to decide whether a new service text may
     * overwrite it. It is saved in instance state and written back into the title view on restore.
     */
    private String statusText;
    /**
     * True from the moment the track-info dialog is shown until its OK button or cancel clears it.
     * onPrepareDialog fills the dialog only while it is true, and on restore a true value makes
     * onCreate accept a cached playlist of any age.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the track-info description. onSaveInstanceState captures it while
     * the dialog is showing, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for a
     * freshly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The track-info text fields below are filled by setTrackInfo and displayed by
     * onPrepareDialog. They are saved and restored, so a dialog recreated after rotation shows the
     * same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Root view of the track-info dialog. It is inflated anew each time onCreateDialog builds
     * DIALOG_TRACK_INFO, and it is read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The background metadata loader currently in flight. onPrepareDialog sets it, showTrackInfo
     * clears it, and the progress dialog's cancel listener and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * The track whose details are being fetched. The context menu sets it just before showing the
     * progress dialog, and onPrepareDialog reads it to start the right loader. It is saved as a
     * parcelable, so its presence after recreation marks an interrupted fetch.
     */
    AudioItem gettingTrackInfo;

    private boolean configurationRetained;
    /**
     * Whether the track arrays describe an expandable playlist. When true, a refresh action is
     * offered, onStop saves the playlist, and onRestart may reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both playlist and service exist starts track 0, as long as
     * the service is stopped or paused on another playlist. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * -1 means not yet read. onCreate fills it from AppInfo, and it selects the app name used when
     * share text has no track details.
     */
    int accentIndex = -1;

    /**
     * Setup order matters. The controls are wired first, then saved state is restored, then the
     * playlist is obtained. A static playlist is built and shown at once. An expandable one is
     * requested from the playlist manager, and its answer arrives later as a broadcast handled
     * only once onStart has registered PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // First set up the parent views
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio331184_activity_title);

        ViewStub stub = null;

        // Replaces the stub with the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout instead of taking the stub's id.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on every state change. The null checks let a layout without either
        // button still start.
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

        // The previous, next, shuffle and repeat controls are only wired to onClick. Each lookup
        // is null-checked, so a layout missing a control skips it.
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so content updates skip a full relayout of the list itself.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only the -1 sentinel triggers the lookup, so a value already set is kept.
        if (accentIndex == -1) {
            accentIndex = AppInfo.getIndex(this);
        }

        // Set to true when a track-info fetch was in progress at save time. Below, it makes the
        // playlist load accept a cache of any age so the restored fetch works against the same
        // playlist.
        boolean scrolling;

        // The keys read here must match those written in onSaveInstanceState. Missing entries come
        // back as false, null or 0, which reads as no dialog, no fetch and no pending animation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            scrolling = (gettingTrackInfo != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title view right away, before the service
            // reconnects and reports its own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            scrolling = false;
        }

        // The auto-play request is read only on a fresh launch. On recreation the saved state is
        // present, so a rotation does not start the track again. -1 means no request. It is
        // consumed in updatePlaylistView or onServiceConnected.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent, and the
        // running job's broadcast will deliver the playlist.
        if (!Audio331184_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track-type and track-file arrays, and the result
            // selects between a fixed build and a manager request.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio331184_track_types, R.array.Audio331184_track_files);

            // If the playlist can't be expanded, it is static
            if (!playlistExpandable) {
                // Builds the fixed playlist synchronously from four parallel arrays (files,
                // titles, descriptions, types), so their entries must line up index by index. The
                // shuffle and repeat modes come from the saved preferences. updatePlaylistView is
                // called directly because no manager broadcast will follow.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio331184/playlist_9";
                Playlist.PlaylistBuilder filled = expander.addTracks(this,
                        R.array.Audio331184_track_files, R.array.Audio331184_track_titles,
                        R.array.Audio331184_track_descriptions, R.array.Audio331184_track_types);
                filled.kind = Playlist.PlaylistKind.AUTOMATIC;
                filled.playlistMode = getShuffleModeOrDefault();
                filled.repeatMode = getRepeatModeOrDefault();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                updatePlaylistView();
            }
            else {
                // Keeps the refresh item in the menu, since an expandable playlist can be
                // refreshed.
                this.needRefreshAction = true;

                // When restoring track info, any cached playlist is used
                // regardless of its age; otherwise the cache may be at most
                // one day old.
                long maxAge;
                if (showingTrackInfo || scrolling) {
                    maxAge = 0;
                }
                else {
                    // 24 h × 3600 s × 1000 ms = 86,400,000 ms. The manager receives this as
                    // MAX_AGE_MILLISECS and reports PLAYLIST_NOT_LOADED when its saved copy is
                    // older, which makes the receiver expand instead.
                    maxAge = 86400000L; // One full day
                }

                loadPlaylist(maxAge);
            }
        }
        else {
            // While the manager is busy, expandability is recomputed only on a fresh start. A
            // recreated activity keeps the value it restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio331184_track_types, R.array.Audio331184_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the menu does not exist yet, startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
            if (Audio331184_PlaylistManager.isExpanding(this)) {
                // The playlist is being expanded; indicate this to the user
                // as long as we should have a menu item (playlistExpandable == true).
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, not the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme. No item colour is
        // known yet at this point.
        applyThemeColors(-1);
    }

    /**
     * -1 is the sentinel for deriving the colours from the toolbar theme. As an int, -1 is also
     * opaque white (0xFFFFFFFF), so that exact colour passed by a caller is treated as derive.
     * When the theme attribute resolves to 0, playingColor keeps its previous value.
     */
    private void applyThemeColors(int toolbarItemColor) {
        if (toolbarItemColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                playingColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            playingColor = toolbarItemColor;
        }

        // idleColor starts as playingColor and is replaced by a dimmed variant only when a toolbar
        // theme exists. The shuffle and repeat indicators use it for their off state.
        idleColor = playingColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            idleColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), playingColor);
        }

        // Transport buttons, the title and both time labels get the full colour. The shuffle and
        // repeat indicators start with the idle colour, and updateShuffleIndicator and
        // updateRepeatIndicator brighten them when a mode is on.
        ImageView btnView = (ImageView)findViewById(R.id.play);
        if (btnView != null) {
            btnView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        btnView = (ImageView)findViewById(R.id.pause);
        if (btnView != null) {
            btnView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(playingColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(playingColor);
        }

        btnView = (ImageView)findViewById(R.id.prev);
        if (btnView != null) {
            btnView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }
        btnView = (ImageView)findViewById(R.id.next);
        if (btnView != null) {
            btnView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
        }

        btnView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btnView != null) {
            btnView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }
        btnView = (ImageView)findViewById(R.id.indicator_repeat);
        if (btnView != null) {
            btnView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(playingColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int itemColor) {
        // A swatch of -1 leaves both the stored swatch and the panel background unchanged. The
        // item colour is still applied, and an item colour of -1 again means derive from the
        // theme.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (musicPanel != null) {
                musicPanel.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(itemColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed analytics type for this screen. The title below comes from the activity title
        // string, so it follows the current locale.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331184_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity classes are listed in the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses one static checker shared by every instance of this activity, queried with the
        // "material" key.
        return sRegistry.isReachable(this, "material");
    }

    private static MivorioActivity.ReachabilityChecker sRegistry = new MivorioActivity.ReachabilityChecker();

    private static boolean sFirstLaunch = true;

    /**
     * Binding and registration are guarded, so a repeated onStart without a matching onStop does
     * not bind or register twice. refreshPlayerUi at the end runs before the service connection
     * arrives, so it first shows the idle state, and onServiceConnected refreshes again once the
     * service is available.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start, so changes made elsewhere
        // take effect when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending is set before bindService so a second onStart during the asynchronous
        // connection does not issue another bind. onStop resets both flags after unbinding.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A non-null receiver means it is already registered. onStop unregisters it and sets the
        // field back to null so the next start registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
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

        // Listens for the outcome of SetRingtoneService requests started from setAsRingtone.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // These five actions are the answers to the LOAD, EXPAND and SAVE requests sent to the
        // playlist manager, including its error report.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Only expandable playlists react to a return from the stopped state. The manager's stored
     * status decides the action: EXPANDED leads to a new expansion, SAVED leads to a reload of a
     * copy at most one day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331184_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Once a day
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

        // Saves the first fully visible row before the activity may be stopped or destroyed, so
        // restoreScrollPosition can return the list to it.
        saveListState();

        configurationRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again into the same container once the parent reports the delayed-load
        // point.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Order of teardown: save the playlist, stop background cache work, unbind both services,
     * unregister receivers, then drop cached views. The save is skipped while the manager is
     * already saving or expanding, because an expansion started with SAVE_AFTER_EXPANDING saves
     * its own result.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio331184_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) interrupts the task. doInBackground checks isCancelled between items,
            // and onPostExecute skips the list refresh after cancellation.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Flags are reset right after unbinding so the next onStart binds again. audioService
        // itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(serviceConnection);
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

        // Dropping these cached views makes setTrackTitle and refreshPlayerUi look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any deferred request, so a restart does not
        // replay an old animation.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch still running when the activity is destroyed.
        // gettingTrackInfo is cleared too, but onSaveInstanceState has already saved it if it was
        // set.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the configuration-change path. onPause resets the flag to false.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch marker is stored only when set, so onCreate reads null for it and computes
        // scrolling as false in the normal case.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog is showing.
        // Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to read PLAYLIST_FILENAME if its copy is no older than the given
     * age. The outcome comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcasts, not
     * as a return value.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.action.LOAD", null,
                this, Audio331184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds an empty playlist shell with the same id and current modes, and stores it through the
     * manager's static setCurrentPlaylist before starting the job. The intent carries the four
     * array resource ids and asks the manager to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the refresh animation.
     */
    private void expandPlaylist() {
        // The application context is used for this intent rather than the activity.
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio331184_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio331184/playlist_9";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.playlistMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClassName = getClass().getName();
        Audio331184_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331184_track_files);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331184_track_titles);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331184_track_descriptions);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331184_track_types);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts, or defers until the menu exists, the refresh indicator that the expanded or
        // error broadcast stops.
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, restores the scroll position, then handles a pending
     * auto-play once both playlist and service are available. If either is missing, autoPlayIndex
     * survives so onServiceConnected can use it later.
     */
    private void updatePlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The first call creates the adapter and passes the activity as its first three arguments.
        // Later calls only swap in the new playlist, which keeps the existing adapter and its
        // listeners.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio331184));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean doAutoPlay = false;
            // An explicit track from the launching intent takes priority over the generic
            // auto-play of track 0.
            if (autoPlayIndex >= 0) {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. For example, with AutoPlayTrack=3 and the service paused on this same
                // playlist, playlistChanged is false, nothing starts, and the request is still
                // cleared to -1 so it is not retried.
                doAutoPlay = (
                        (audioService.isStopped())
                                ||
                                (audioService.isPaused() && playlistChanged)
                );
                if (doAutoPlay) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            }
            else if (autoPlayPending) {
                boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
                doAutoPlay = (
                        (audioService.isStopped())
                                ||
                                (audioService.isPaused() && playlistChanged)
                );
                if (doAutoPlay) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-play pending, the method returns here and leaves autoPlayPending as
                // it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Sets the local current index first, then looks the track up through the adapter, so the
     * index must be valid for the adapter's list. With no bound service reference, only the index
     * changes. Otherwise the service receives this playlist, and the play intent carries the index
     * in TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // startIndex 0 and autoplay off are set before each play request. The same pair is
                // set wherever the activity hands a playlist to the service.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Forces setTrackTitle to look up the title view again on its next call.
                titleView = null;
                // If the connection dropped, the same play intent is also used to bind again.
                // onServiceConnected then refreshes the UI, so refreshPlayerUi is called directly
                // only when already bound.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * A named preferences file holds the player modes. This keeps them apart from the
     * activity-private file that getPreferences uses for list position.
     */
    private SharedPreferences getPlayerPreferences() {
        final String PREFERENCES_FILENAME = "com.mivorio.dev704580.app802972.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);

        return prefs;
    }

    /**
     * Modes are stored as enum names. The readers use valueOf, so a stored name that no longer
     * matches a constant makes it throw IllegalArgumentException.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, then persists
     * it. commit writes synchronously on the calling thread. Menu callers pass a null message, so
     * only button taps show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Now save the setting as a preference
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
     * reshuffled only when hasSameOrder reports that its order differs from the local one, or when
     * there is no local playlist. Choosing SEQUENTIAL only changes the mode field and does not
     * reorder either playlist here.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMsg) {
        Playlist service_playlist = null;
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean differentlyShuffled = (playlist != null ? !service_playlist.hasSameOrder(playlist) : true);
                if (differentlyShuffled) {
                    service_playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Now save the setting as a preference
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The saved preference decides first. The playlist, the service and OFF are consulted in that
     * order only when the preference read returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode ret = readRepeatModePref();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.repeatMode;
            }
            else if (audioService != null) {
                ret = audioService.getRepeatMode();
            }
            else {
                ret = Playlist.RepeatMode.OFF;
            }
        }
        return ret;
    }

    /**
     * Same precedence as the repeat mode: preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleModeOrDefault() {
        Playlist.PlaylistMode ret = readShuffleModePref();
        if (ret == null) {
            if (playlist != null) {
                ret = playlist.playlistMode;
            }
            else if (audioService != null) {
                ret = audioService.getPlaylistMode();
            }
            else {
                ret = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return ret;
    }

    /**
     * Reads the stored name with OFF as the default, so a first run yields OFF rather than null.
     */
    private Playlist.RepeatMode readRepeatModePref() {
        Playlist.RepeatMode ret = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            ret = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }

        return ret;
    }

    /**
     * Reads the stored name with SEQUENTIAL as the default, and converts it with valueOf.
     */
    private Playlist.PlaylistMode readShuffleModePref() {
        Playlist.PlaylistMode ret = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            ret = Playlist.PlaylistMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return ret;
    }

    /**
     * Reads the row saved by saveListState, with 0 as the default on a first run, and scrolls to
     * it without animation.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
     * example with an empty list. That case is stored as 0. The playlist's player state and
     * current index are written in the same commit when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * The intent carries only the file name. The playlist itself is handed over through the
     * manager's static current-playlist slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.action.SAVE", null,
                this, Audio331184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio331184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean showShareMenu = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the action bar with its share icon. When showShareMenu is
        // false, it is removed from the inflated menu instead.
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item survives only for expandable playlists. Keeping a reference lets
        // startRefreshAnimation expand it, and a deferred animation request is replayed here.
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

        // Calls the parent's three-argument overload with the same inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current mode each time the menu opens. Any
        // mode other than SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int itemIndex = (getShuffleModeOrDefault() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleMenu.findItem(itemIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at repeat_mode_off, so an unexpected mode still checks the off entry.
                int itemIndex = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                switch (mode) {
                    case ONE_TRACK:
                        itemIndex = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemIndex = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        itemIndex = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemIndex);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                // This item only shows a toast with the no_current_track string.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";

                // First look at what the player is playing, and get the current track's text
                if (audioService != null && audioService.hasTrack()) {
                    text = audioService.getNowPlayingText();
                    if (text == null || text.length() == 0 || text.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    else {
                        text = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                // If nothing produced text, the share falls back to listening_to with the app
                // name.
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentIndex);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it through updatePlaylistView.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes require a loaded playlist. Without one, the item stays unhandled
                // and reaches super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives them after the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service reference exists and its playlist matches the local one by
     * isSameAs. Service events, seek requests and the play/pause state are applied to the UI only
     * in that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(FOR_LAYOUT_DETAILS, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(FOR_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(FOR_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(FOR_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(FOR_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
                }
                addTrackActions(menu, index, track);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int track = item.getItemId();
        // The context menu item id carries the playlist track index, set by onCreateContextMenu.
        // The group id selects the action.
        if (track != android.widget.AdapterView.INVALID_POSITION) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case FOR_RINGTONE : {
                    if (ringtoneEnabled) {
                        // Setting a sound needs both write-settings access and storage permission.
                        // When write access is missing, the settings screen is asked for first,
                        // and onActivityResult continues with the storage step once access is
                        // granted.
                        if (canWriteSettings()) {
                            requestStoragePermission(FOR_RINGTONE, track);
                        }
                        else {
                            requestWriteSettings(FOR_RINGTONE, track);
                        }
                    }
                    break;
                }
                case FOR_NOTIFICATION : {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(FOR_NOTIFICATION, track);
                        }
                        else {
                            requestWriteSettings(FOR_NOTIFICATION, track);
                        }
                    }
                    break;
                }
                case FOR_ALARM : {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(FOR_ALARM, track);
                        }
                        else {
                            requestWriteSettings(FOR_ALARM, track);
                        }
                    }
                    break;
                }

                case FOR_SHARE : {
                    Intent intent = null;
                    // Builds a plain-text share from the chosen row. A missing item or missing
                    // playlist shows an error toast, and no intent is started.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item_to_share = playlist.getItem(track);
                            if (item_to_share != null) {
                                String text = getListeningText(item_to_share);

                                if (text.length() == 0) {
                                    String appName = AppInfo.getAppName(this, accentIndex);
                                    text = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                    }
                    break;
                }

                case FOR_LAYOUT_DETAILS : {
                    // Records the row and shows the progress dialog. onPrepareDialog for
                    // DIALOG_GET_METADATA then starts the fetch for gettingTrackInfo.
                    if (playlist != null) {
                        AudioItem toShow = playlist.getItem(track);
                        if (toShow != null) {
                            gettingTrackInfo = toShow;
                            showDialog(DIALOG_GET_METADATA);
                        }
                    }
                    break;
                }

                case FOR_RIGHT_NOW : {
                    // Download the track, and start playing it once the download completes
                    PendingIntent autoPlayIntent = null;
                    if (playlist != null) {
                        AudioItem toPlay = playlist.getItem(track);
                        // Only downloadable tracks that are not live streams can be downloaded and
                        // then played.
                        if (toPlay != null && toPlay.isDownloadable() && !toPlay.type.isLiveStream()) {
                            // Two fresh request codes keep this play PendingIntent and the
                            // playlist-load PendingIntent from being matched to earlier
                            // PendingIntents with equal intents. Both use flags 0.
                            int requestCode = RequestCodes.next();
                            Playlist toPlayOn = playlist;
                            String titleToPlay = toPlay.title;
                            // The play intent names the track index, player type 0, playlist id,
                            // manager action prefix and, when present, the title. The nested
                            // PendingIntent lets the service reload PLAYLIST_FILENAME through the
                            // manager.
                            Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", track);
                            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                            if (toPlayOn != null) {
                                intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", toPlayOn.id);
                            }
                            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX", Audio331184_PlaylistManager.getActionPrefix());
                            if (titleToPlay != null && !titleToPlay.isEmpty()) {
                                intent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", titleToPlay);
                            }
                            Intent playlistIntent = Audio331184_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent playlistPending =
                                    PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", playlistPending);

                            autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service receives the download with the auto-play
                                // PendingIntent directly. Otherwise a DOWNLOAD intent with
                                // AUTOPLAY true starts the cache service and carries the same
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(toPlay.uri, false, true, autoPlayIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", toPlay.uri);
                                    cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case FOR_DOWNLOAD : {
                    if (playlist != null) {
                        AudioItem toDownload = playlist.getItem(track);
                        // A plain download follows the same path as above, with AUTOPLAY false and
                        // no PendingIntent.
                        if (toDownload != null && toDownload.isDownloadable() && !toDownload.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(toDownload.uri);
                            }
                            else {
                                Intent cache_intent = new Intent(
                                        "com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cache_intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", toDownload.uri);
                                cache_intent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                                startService(cache_intent);
                            }
                        }
                    }
                    break;
                }

                case FOR_CANCEL_DOWNLOAD : {
                    // Cancelling needs a bound cache service. No intent fallback exists here.
                    if (playlist != null && cacheService != null) {
                        AudioItem toCancel = playlist.getItem(track);
                        if (toCancel != null) {
                            cacheService.cancelDownload(toCancel.uri);
                        }
                    }
                    break;
                }

                case FOR_DELAYED_PLAY : {
                    playTrack(track);
                    break;
                }

                case FOR_PLAY : {
                    playTrack(track);
                    break;
                }

                case FOR_PAUSE : {
                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist, so another row's menu cannot pause unrelated playback.
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                            ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case FOR_STOP : {
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                            ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case FOR_RESET : {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // The current track of this playlist is rewound in the player and its
                        // stored cache progress is set to 0. Any other row only has its cache
                        // progress cleared, which needs the cache service. The rows refresh only
                        // if something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(track), 0);
                            }
                            reset = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackUri(track), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case FOR_DELETE : {
                    if (playlist != null) {
                        AudioItem toDelete = playlist.getItem(track);
                        if (toDelete != null) {
                            // A bound cache service deletes directly. Otherwise a DELETE intent is
                            // sent to AudioCacheService with the track URI.
                            if (cacheService != null) {
                                cacheService.deleteCache(toDelete.uri);
                            }
                            else {
                                Intent cache_intent = new Intent(
                                        "com.mivorio.dev704580.app802972.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cache_intent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", toDelete.uri);
                                startService(cache_intent);
                            }
                        }
                    }
                    break;
                }

                default :
                    handled = super.onContextItemSelected(item);
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Context-menu group ids. FOR_RINGTONE, FOR_NOTIFICATION and FOR_ALARM double as permission
     * request codes in requestStoragePermission and onRequestPermissionsResult, so they must stay
     * distinct from each other and from the other groups.
     */
    private static final int FOR_RINGTONE = 1;
    private static final int FOR_NOTIFICATION = 2;
    private static final int FOR_ALARM = 3;
    private static final int FOR_SHARE = 4;
    private static final int FOR_LAYOUT_DETAILS = 6;

    private static final int FOR_RIGHT_NOW = 11;
    private static final int FOR_DOWNLOAD = 12;
    private static final int FOR_CANCEL_DOWNLOAD = 13;
    private static final int FOR_DELAYED_PLAY = 14;
    private static final int FOR_PLAY = 15;
    private static final int FOR_PAUSE = 16;
    private static final int FOR_STOP = 17;
    private static final int FOR_RESET = 18;
    private static final int FOR_DELETE = 19;

    /**
     * -1 means no pending request. These two fields carry the chosen action and track across the
     * asynchronous rationale dialog, settings screen and permission prompt, and every end of that
     * flow resets them.
     */
    private int pendingPermissionTrackIndex = -1;
    private int pendingPermissionType = -1;
    /**
     * Records the request, then either performs it at once when WRITE_EXTERNAL_STORAGE is granted,
     * or asks for the permission and finishes in onRequestPermissionsResult. The action id is the
     * request code. Action 1 maps to ringtone type 1, 2 to type 2, and 3 to type 4.
     */
    private void requestStoragePermission(int what, int data) {
        pendingPermissionType = what;
        pendingPermissionTrackIndex = data;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pending type as the request code,
                                        // because by the time the button is pressed the value in
                                        // the field is what the result handler will match.
                                        ActivityCompat.requestPermissions(Audio331184.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so a later
                                        // settings result cannot resume it.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrackIndex = -1;
                            }
                        });
            }

            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        what);
            }
        }
        else {
            // Permission has already been granted
            switch (what) {
                case FOR_RINGTONE:
                    // With the permission already held, the action runs immediately and the
                    // pending fields are cleared.
                    setAsRingtone(data, SET_RINGTONE_REQUEST_TYPE_RINGTONE);
                    break;

                case FOR_NOTIFICATION:
                    setAsRingtone(data, SET_RINGTONE_REQUEST_TYPE_NOTIFICATION);
                    break;

                case FOR_ALARM:
                    setAsRingtone(data, SET_RINGTONE_REQUEST_TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener and are told apart by the which argument. Dismissing the
        // dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only a non-empty result whose first entry is PERMISSION_GRANTED performs the action. An
        // empty array means the request was cancelled, and the action is dropped.
        switch (requestCode) {
            case FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrackIndex, SET_RINGTONE_REQUEST_TYPE_RINGTONE);
                }
                break;
            }

            case FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrackIndex, SET_RINGTONE_REQUEST_TYPE_NOTIFICATION);
                }
                break;
            }

            case FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrackIndex, SET_RINGTONE_REQUEST_TYPE_ALARM);
                }
                break;
            }

            default: {
                // Request codes not owned by this activity are passed to the parent.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Pending state is cleared after every result, including codes passed to super.
        pendingPermissionType = -1;
        pendingPermissionTrackIndex = -1;
    }

    /**
     * Records the request and explains why write-settings access is needed. OK opens the system
     * write-settings screen for this package, and its return is handled in onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST.
     */
    private void requestWriteSettings(int what, int data) {
        pendingPermissionType = what;
        pendingPermissionTrackIndex = data;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrackIndex = -1;
                    }
                });
    }

    /**
     * URI of the last stream whose info request failed with code -3 or -1, saved across
     * recreation. isHtmlChanged compares against it so that stream is not queried again. volatile
     * makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Clears the fetch state at once, then posts the UI work to mainHandler, which was created
     * with the activity's looper. The progress dialog is removed rather than dismissed, so the
     * next showDialog builds a fresh one. The fields are filled before DIALOG_TRACK_INFO is shown,
     * because onPrepareDialog reads them.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo result) {
        metadataTask = null;
        gettingTrackInfo = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_METADATA);

                    setTrackInfo(track, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(track.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem toShow, StreamInfo scData) {
        // StreamInfo.empty() is compared by reference. Any other result adds its title to the
        // track title and fills the Shoutcast status block.
        if (scData != null && scData != StreamInfo.empty()) {
            // Example: a title of "Radio X" with a song title of "Song Y" gives "Radio X", two
            // line separators, then "Song Y". An empty song title keeps only "Radio X".
            String lineSeparator = System.getProperty("line.separator");
            String shoutcastInfo = scData.getSongTitle();
            if (shoutcastInfo.length() > 0) {
                trackInfoTitle = toShow.title + lineSeparator + lineSeparator
                        + shoutcastInfo;
            }
            else {
                trackInfoTitle = toShow.title;
            }
            // A non-zero status is reported as online. The following lines list current and unique
            // listeners, peak, maximum and bitrate, each separated by the system line separator.
            trackInfoShoutcast =
                    (getString((scData.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline)) +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                    scData.currentListeners,
                                    scData.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners,
                                    scData.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners,
                                    scData.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate,
                                    scData.bitrate));
        }
        else {
            trackInfoTitle = toShow.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections.
        // The description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = toShow.description;
    }

    /**
     * A null URI counts as unchanged, so a live stream without a URI skips the network fetch and
     * shows empty stream info.
     */
    private boolean isHtmlChanged(String html) {
        return (html != null &&
                !html.equals(lastBadHtml));
    }

    /**
     * Dialog ids handled here. Any other id is passed to the parent in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_METADATA = 3;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO: {
                // The info view is inflated fresh and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case DIALOG_GET_METADATA: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request creates a new one. This happens only while a task is still
                // recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GET_METADATA);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs before every showing, while onCreateDialog runs only after a
        // removeDialog. That is why all text and visibility are set here.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text are shown together when its string is
            // non-empty, and hidden together otherwise. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = null;
                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHr = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHr != null) {
                        artistHr.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHr = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHr != null) {
                        albumHr.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHr = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHr != null) {
                        yearHr.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scHr = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.VISIBLE);
                    }
                    if (scHr != null) {
                        scHr.setVisibility(View.VISIBLE);
                    }
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast);
                        scText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (scHeading != null) {
                        scHeading.setVisibility(View.GONE);
                    }
                    if (scHr != null) {
                        scHr.setVisibility(View.GONE);
                    }
                    if (scText != null) {
                        scText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descHr = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descHr != null) {
                        descHr.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the pending layout for the new
                            // text. The offset is restored only when a description section exists.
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
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descHr != null) {
                        descHr.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GET_METADATA) {
            final AudioItem track = gettingTrackInfo;
            if (track != null) {
                // Live streams are queried with StreamInfoTask unless their URI is the one that
                // last failed, which shows the dialog with empty stream info at once.
                if (track.type.isLiveStream()) {
                    // Feed to ShoutcastInfoLoader
                    if (isHtmlChanged(track.uri)) {
                        gettingTrackInfo = track;
                        StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onStreamInfo(StreamInfo result) {
                                showTrackInfo(track, result);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only codes -3 and -1 record the URI: they do not change on a retry.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = uri;
                                }
                            }
                        };

                        // The loader is stored in metadataTask before it starts, so cancellation
                        // in onCreateDialog or onDestroy can reach it.
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        metadataTask = loader;
                        loader.execute(new String[]{track.uri});
                    }
                    else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                }
                else {
                    gettingTrackInfo = track;
                    // For non-stream tracks, the loaded TrackInfo is not read. The dialog is shown
                    // with empty stream info, so only the item's title and description appear.
                    TrackInfoListener localCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo loaded) {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    };
                    if (track.isAsset()) {
                        AssetInfoTask localTask = new AssetInfoTask(localCallback);
                        metadataTask = localTask;
                        try {
                            // Asset paths are relative to the playlist's folder when the playlist
                            // names one. For example, folder "tracks" and uri "a.mp3" open
                            // "tracks/a.mp3".
                            String fullPath = track.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                fullPath = folderName + "/" + fullPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            localTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // dialog is shown with null stream info, which setTrackInfo treats
                            // like empty info.
                            e.printStackTrace();

                            metadataTask = null;
                            gettingTrackInfo = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Other non-stream tracks are read by LocalInfoTask from their URI.
                        LocalInfoTask remoteTask = new LocalInfoTask(localCallback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
            }

            else if (mainHandler != null) {
                // With no track recorded, for example after a cancel, the progress dialog is
                // removed again.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_METADATA);
                    }
                });
            }
        }
    }

    /**
     * Request code for the write-settings screen, distinct from the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted. The live canWriteSettings check decides whether to continue
        // to the storage-permission step or to drop the request. Every request code is also passed
        // to super.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingPermissionType != -1 &&
                            pendingPermissionTrackIndex != -1) {
                        final int trackIndex = pendingPermissionTrackIndex;
                        requestStoragePermission(pendingPermissionType, trackIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionTrackIndex = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 the method returns true, because Settings.System.canWrite exists only from API
     * 23.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and telephony present when the type is ringtone. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Each failure
     * shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem sourceItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    sourceItem = playlist.getItem(trackIndex);
                }
                if (sourceItem != null) {
                    if (sourceItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    // If no telephony is detected, don't attempt to set as ringtone, and tell the user why
                    else if (!hasTelephony() && type == SET_RINGTONE_REQUEST_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", sourceItem);
                        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three ringtone type constants to labels. Any other value throws
     * IllegalArgumentException, and the callers here pass only those constants.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case SET_RINGTONE_REQUEST_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case SET_RINGTONE_REQUEST_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case SET_RINGTONE_REQUEST_TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
     * as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Created during construction on the UI thread, so posted work runs on that thread's looper.
     */
    private final Handler mainHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Example: title "T", artist "A", no album and year "2000" give "T (A, 2000)", and a remote
     * item adds " " plus its URI. An item without a title uses its URI alone. The result is always
     * passed through listening_to, even when it is empty.
     */
    private String getListeningText(AudioItem track) {
        String toShare = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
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
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                toShare = title;
            }
            else {
                String stream = track.uri;
                if (stream != null && stream.length() > 0) {
                    toShare = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, toShare);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Hands the current playlist to the service and plays its current index, or 0 when
            // there is no playlist. Player type 0 matches the type used when binding.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // When the service is playing this playlist, it moves the track. Otherwise only
                // the local cursor moves, and the rows refresh so the highlighted track changes.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // Local advancing passes MANUAL as the reason.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode, not on the indicator's look.
                Playlist.PlaylistMode mode = getShuffleModeOrDefault();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatModeOrDefault();
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for
                // each step.
                switch (mode) {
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
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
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

    /**
     * Clears the deferred flag even without a menu item, so a stopped animation cannot be replayed
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * serviceBound becomes true only in onServiceConnected. bindPending covers the time between
     * bindService and that callback, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // After connecting, the UI is refreshed and a paused state starts the blink. The playlists
        // are then reconciled. A non-empty service playlist that isSameAs ours replaces the local
        // object so both share state. A different non-empty one is left alone. An empty or missing
        // one receives ours. Any pending auto-play runs last, followed by the mode indicators.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Push our playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play index is consumed here if updatePlaylistView had no
                // service yet. Unlike that path, this one does not check whether the service is
                // stopped or paused.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connecting, the cache service is given audio_cache.dat as its current file before
            // loadAndMerge reads this activity's Audio331184_cache.dat.
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio331184_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            // The cache connection drop also clears pendingCacheRequest along with cacheBound.
            pendingCacheRequest = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. blinkVisible starts
     * false, so the first tick hides it. It is started on pause, and stopTimeBlink stops it and
     * forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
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
            }
    );
    private boolean blinkVisible = false;

    /**
     * Updates the seek bar and time once per second, rescheduling itself on the seek bar only
     * while the service is playing, so pausing ends the loop. A position of -1 is passed to
     * setProgress, which clamps it to the bar's range, and the time shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int playingPos = audioService.getCurrentPosition();
                            if (playingPos != -1) {
                                seekBar.setProgress(playingPos);
                                setCurrentTime(TimeFormatter.format(playingPos));
                            }
                            else {
                                seekBar.setProgress(playingPos);
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressRunnable, 1000);
                            }
                        }
                    }
                }
            };

    /**
     * Track index requested by the launching intent, or -1. It is consumed by updatePlaylistView
     * or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     * STATE_CHANGED converts its STATE extra with valueOf, which throws if the extra is missing or
     * not a PlaybackState name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(status)) {
                    // Preparing shows the now-playing text, switches to the pause button, stops
                    // the blink and rewinds the bar and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        // Playing refreshes the whole player UI, which also restarts the
                        // once-a-second progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }
                    case Stopped: {
                        // Stopped may arrive after onStop cleared the cached seek bar, so it is
                        // looked up again. The title is blanked unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change refreshes the rows so per-row play state follows the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek broadcasts move the bar and time only when a seek bar is currently cached.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }

            else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the title to this text, or to "no track" when empty
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                // When the service is stopped and the title currently shows something other than
                // no_track, a new text blanks it instead of replacing it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * These flags gate both the context-menu entries and their handling. Ringtone, notification
     * and alarm start disabled, and share starts enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * The time and title views are looked up lazily and cached. onStop nulls titleView so the next
     * call finds the current one.
     */
    private void setTotalTime(String totalTime) {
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
    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the saved state keeps the text even
        // when no title view exists.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Stops the blink and forces the label visible, so it is never left hidden. Nothing
        // happens until the time view has been looked up once.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is re-found on every call. When the service plays this playlist, the bar is
     * enabled, sized to the duration and positioned, and the title is replaced only if it is
     * missing or shows no_track, so error texts persist. Otherwise everything is reset to the idle
     * state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int playingPos = audioService.getCurrentPosition();
                    if (playingPos != -1) {
                        seekBar.setProgress(playingPos);
                        setCurrentTime(TimeFormatter.format(playingPos));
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

                    // Each call while playing posts another progress update one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. It seeks only for user drags while this
                // playlist is playing, but it always updates the time label for a user drag.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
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
                        }
                );

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * the playing playlist is ours.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ui_playing = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ui_playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ui_playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the playing colour. SEQUENTIAL sets the
     * shuffle drawable again and applies the idle colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator_shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            int newVectorResId = R.drawable.ic_shuffle_black_24dp;
            switch (mode) {
                case SHUFFLE:
                    indicator_shuffle.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    newVectorResId = R.drawable.ic_shuffle_black_24dp;
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(newVectorResId));
                    indicator_shuffle.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * playing colour. OFF shows the plain icon with the idle colour. The later SRC_IN filter
     * replaces the earlier colorPrimary filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator_repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            int newVectorResId = R.drawable.ic_repeat_black_24dp;
            switch (mode) {
                case ONE_TRACK:
                    newVectorResId = R.drawable.ic_repeat_one_black_24dp;
                    indicator_repeat.setImageDrawable(getResources().getDrawable(newVectorResId));
                    indicator_repeat.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    newVectorResId = R.drawable.ic_repeat_black_24dp;
                    indicator_repeat.setImageDrawable(getResources().getDrawable(newVectorResId));
                    indicator_repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator_repeat.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    newVectorResId = R.drawable.ic_repeat_black_24dp;
                    indicator_repeat.setImageDrawable(getResources().getDrawable(newVectorResId));
                    indicator_repeat.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Initial tint for both states, kept until applyThemeColors derives theme colours. It stays in
     * place when the toolbar theme attribute resolves to 0.
     */
    private int playingColor = 0xDfffffff;
    private int idleColor = 0xDfffffff;

    private Toast toast = null;
    /**
     * One Toast is reused and its text replaced, so rapid taps update a single toast instead of
     * queueing several. Empty or null text shows nothing.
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

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * File name shared by every load, save and expand request and by the playlist load intent
     * given to the auto-play path.
     */
    private static final String PLAYLIST_FILENAME = "Audio331184_playlist.json";

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's static
     * current playlist, apply the preference modes, reconcile it with the service and refresh the
     * list. LOADED also saves it again and refreshes the player UI. EXPANDED and an
     * ERROR_EXPANDING status stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced. It is true when a service exists
                // and either has no playlist or holds one that isSameAs the old local playlist.
                // With no service it is false, and with a service on another playlist it is false.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlaylistMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio331184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Preference modes override those stored in the loaded file, so the user's
                    // current choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // The loaded playlist is saved back through the manager right after being
                    // adopted, with the preference modes it now carries.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, for example because it is older than the allowed
                // age, so the playlist is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlaylistMode shuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audio331184_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }

            else if ("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist saved callback doesn't have to do anything
            }

            else if ("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                // A missing STATUS extra gives a null status and is ignored. An unknown name makes
                // valueOf throw.
                PlaylistStatus status = statusString != null ?
                        PlaylistStatus.valueOf(statusString) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the playback position and state of the service's playlist over
    // to a newly loaded playlist, then hands the new playlist to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // At both call sites, playlist already refers to newPlaylist, so the isEqualTo check
        // compares the service playlist with the new one. A service playlist with a different
        // identity returns early, without handing anything to the service. Otherwise the current
        // index is recovered, for example an item playing at index 4 in the old list and found at
        // index 6 in the expanded list becomes current index 6.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service reports as current. Otherwise the new list is searched by item, then
                    // by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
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
                // The new playlist takes the service's playback state whenever the service has a
                // playlist, even if the index could not be recovered.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only with a bound cache service, a non-empty path, and a file present at the path the
     * service resolves.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache service's records with the files on disk and with playback, for every
     * row of the activity's playlist, reading the activity through its activity field. It returns
     * whether any record changed, and onPostExecute refreshes the rows only in that case and only
     * if not cancelled.
     */
    final static class CacheSyncTask extends AsyncTask<Object,Object,Boolean> {
        Audio331184 activity;

        @Override
        protected Boolean doInBackground(Object[] objects) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueProcessingEnabled = CacheSettings.isQueueProcessingEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are matched against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentTrack = (isPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            boolean isPlayingTrack = item.matches(currentTrack);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A record marked downloaded loses that mark if caching is
                                // disabled or its file is gone. A record in state DOWNLOADED
                                // without the mark gets the mark if its file exists, or falls back
                                // to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true; // even if the "else" case is reached!
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With queue processing enabled, queued downloadable non-stream
                                // items are sent for download. Rows still marked PLAYING or
                                // STREAMING that are not the current track of this playlist become
                                // STOPPED.
                                if (queueProcessingEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingPlaylist || !isPlayingTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingPlaylist && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file-existence reconciliation runs. Records that
                    // need no change are skipped with continue, so cacheChanged reflects real
                    // edits only.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updateAdapter) {
            // The rows are refreshed only when the task was not cancelled and reported a change.
            if (!isCancelled() && updateAdapter) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Ringtone type values sent to SetRingtoneService in RINGTONE_TYPE. They differ from the FOR_*
     * menu and request codes (the alarm type is 4 while FOR_ALARM is 3), so the switches in
     * requestStoragePermission and onRequestPermissionsResult perform the mapping.
     */
    private static final int SET_RINGTONE_REQUEST_TYPE_RINGTONE = 1;
    private static final int SET_RINGTONE_REQUEST_TYPE_NOTIFICATION = 2;
    private static final int SET_RINGTONE_REQUEST_TYPE_ALARM = 4;
}
