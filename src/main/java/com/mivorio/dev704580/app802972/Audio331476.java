/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, controls playback through a
 * bound AudioService and tracks per-track download state through a bound AudioCacheService. The
 * playlist is built from string-array resources in onCreate unless Playlist.isExpandable says
 * otherwise. In that case Audio331476_PlaylistManager is asked through service intents to load,
 * expand or save it, and it answers with local broadcasts that PlaylistManagerReceiver handles.
 * Both services are bound and the three broadcast receivers registered in onStart, and all of them
 * are released in onStop. Playlist, service and controls are brought into line by
 * refreshPlaylistView, attachPlaylistToService and updatePlayerUi. Context-menu actions share
 * tracks, control downloads, fetch track metadata through managed dialogs 2 and 3, and set a track
 * as ringtone, notification or alarm sound after a write-settings step and a storage-permission
 * step.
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
 * Acts as the click listener for the transport buttons and as the row-click and row context-menu
 * listener; refreshPlaylistView passes this one object to PlaylistAdapter in all three roles.
 */
@SuppressWarnings({"ConstantConditions", "deprecation"})
public class Audio331476
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Static, so every instance shares it. While true, onCreate lets an expandable playlist be
    // loaded from a saved file up to a day old; when false, it forces a load with maxAge 0.
    private static boolean           defaultFlag         = true;
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();
    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int toolbarColor;
    // Last text given to setTitleText. It is saved with the instance state, and several places
    // compare it with the no_track string to decide whether the shown title may be replaced.
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
    // screen.
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    // Vertical scroll of the track-info dialog; onSaveInstanceState captures it and
    // onPrepareDialog reapplies it through a posted scrollTo.
    int trackInfoScrollY;
    // The fields from trackInfoTitle to trackInfoDescription hold the content of dialog 2.
    // showTrackInfo fills them, onSaveInstanceState persists them, and onPrepareDialog hides any
    // section whose value is null or empty.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track whose info is being fetched while progress dialog 3 is up. If it is non-null after a
    // restore, onCreate treats the info dialog as still pending.
    AudioItem pendingItem;
    // Background metadata fetch started by onPrepareDialog(3); it is cancelled by the progress
    // dialog's cancel listener and in onDestroy.
    TrackInfoTask metadataTask;
    // Compared with a track URI in isMetadataChanged; volatile so a write from another thread is
    // seen by the UI thread.
    volatile String lastHtml;
    // True when the playlist is owned by Audio331476_PlaylistManager rather than built directly.
    // It gates the reload in onRestart and the save in onStop, and it survives recreation through
    // the saved state.
    private boolean playlistExpandable;
    // Asks refreshPlaylistView or the player connection to start track 0 once both playlist and
    // service are available; onCreate resets it to false.
    private boolean pendingAutoPlay;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    // Records a refresh animation requested before the options menu existed, so
    // onCreateOptionsMenu can start it once refreshMenuItem is found.
    private boolean startProgressPending;
    // Keeps the refresh item in the options menu; it is set whenever the playlist is expandable.
    private boolean needRefreshAction;
    // True while track-info dialog 2 is meant to be visible; the dialog's OK button and cancel
    // listener clear it.
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionHelper pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Stays -1 until onCreate fills it from AppInfo.getNameIndex; AppInfo.getAppName uses it to
    // build the fallback share text.
    int accentIndex = -1;
    // Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a permission
    // step. -1 in both means nothing is pending; they carry the request across the system settings
    // screen and the runtime permission prompt.
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    // Created lazily and reused by showToast, so each new message updates the same Toast object.
    private Toast toast = null;
    // Both colours are recomputed by applyToolbarColor; tintColor is the dimmed variant used for
    // the inactive shuffle and repeat indicators.
    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    // serviceBound is set once the player connection reports in, and serviceBinding is set while a
    // bindService call is outstanding. onStart checks both so the service is bound only once.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    // Phase of the blinking current-time text, flipped on each blinker tick.
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotationValue = -1;
    // Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
    // of refreshPlaylistView and onServiceConnected first sees both playlist and service plays it
    // and resets it to -1.
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio331476_activity_title);
        // The transport controls live behind a ViewStub; with NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other transport buttons are only wired to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentIndex == -1)
            accentIndex = AppInfo.getNameIndex(this);

        // Becomes true when the restored state had the info dialog open or an info fetch in
        // progress, which later forces a fresh playlist load with maxAge 0.
        boolean preserveTripDialog = false;
        if (savedInstanceState != null)
        {
            // These reads use the same keys that onSaveInstanceState writes; a key renamed on only
            // one side silently loses that value.
            preserveTripDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                preserveTripDialog = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status is shown at once so the title does not flash the default before
            // the service reconnects.
            if (statusText != null)
                setTitleText(statusText);
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent refreshIntent = getIntent();
        // Read only on a fresh launch, so recreating the activity (for example on rotation) does
        // not start the requested track again.
        if (refreshIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = refreshIntent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;
        // If the manager is idle, the playlist source is chosen now; if it is already loading or
        // expanding, its completion broadcast delivers the playlist to PlaylistManagerReceiver
        // instead.
        if (!Audio331476_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331476_track_types, R.array.Audio331476_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                boolean refresh = !defaultFlag;
                if (showingTrackInfo || preserveTripDialog)
                    refresh = true;
                // maxAge is 0 to force a reload, or 1000*60*60*24 = 86,400,000 ms to accept a
                // saved playlist up to one day old. With defaultFlag true and no info dialog
                // pending, refresh stays false and the one-day window is used.
                loadPlaylist(refresh ? 0 : 1000 * 60 * 60 * 24);
            }
            else
            {
                // Non-expandable case: the playlist is built synchronously from the four track
                // arrays with the stored shuffle and repeat modes. refreshPlaylistView shows it at
                // once, though playback waits for the service connection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio331476/playlist_21";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio331476_track_files,
                        R.array.Audio331476_track_titles,
                        R.array.Audio331476_track_descriptions,
                        R.array.Audio331476_track_types);
                tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracksBuilder.playlistMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio331476_track_types, R.array.Audio331476_track_files);
            if (Audio331476_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotationValue = display.getRotation();

        // -1 tells applyToolbarColor to take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    // Colours the transport controls. Play, pause, prev, next, the title and both time texts get
    // textColor, while shuffle and repeat get tintColor, the theme's dimmed form of textColor. An
    // argument of -1 means derive textColor from the toolbar theme; opaque white 0xFFFFFFFF is
    // also -1 as an int, so passing it takes the theme path too.
    private void applyToolbarColor(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resid != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        }
        else
        {
            textColor = toolbarColor;
        }
        // tintColor falls back to the undimmed textColor when no toolbar theme resource is set
        // (resid 0).
        tintColor = textColor;
        int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resid != 0)
        {
            tintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resid), textColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(textColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // The body is empty and calls no super, so the superclass's handling of this hint is skipped
    // for this screen.
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int usedColor)
    {
        // paletteColor -1 means no palette swatch, so the controls background is left unchanged;
        // the text and icon colours are still refreshed from usedColor.
        if (paletteColor != -1)
        {
            toolbarColor = paletteColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(usedColor);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Re-read on every start, so a preference change made elsewhere applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bindService while the first connection is pending; onStop
        // clears both flags after unbinding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        //noinspection ConstantConditions
        if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and sets the field back to null, so each start registers it once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        //noinspection ConstantConditions
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        //noinspection ConstantConditions
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // If audioService is still null, this shows the no-track state; onServiceConnected calls
        // it again once the service arrives.
        updatePlayerUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-backed playlists are refreshed when the user comes back to the screen.
        if (!playlistExpandable)
            return;
        AdManager.refresh();
        // An EXPANDED status triggers another expansion, and a SAVED status reloads the file with
        // the one-day (86,400,000 ms) window; any other status changes nothing.
        PlaylistStatus status = Audio331476_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED)
        {
            expandPlaylist();
            return;
        }
        if (status == PlaylistStatus.SAVED)
        {
            loadPlaylist(1000 * 60 * 60 * 24);
            return;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stores the list position and playlist state in activity preferences; restoreListScroll
        // reads the position back when the playlist view is refreshed.
        saveListScroll();
        configRetained = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            // Skipped while the manager is already saving or expanding, so this screen does not
            // queue a second write of the same file.
            if (!Audio331476_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are cleared so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these cached views makes setTitleText and updatePlayerUi look them up again. It
        // also stops progressUpdater, which needs a non-null seekBar, and a null titleView makes
        // updatePlayerUi retake the title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running would otherwise call back into this destroyed instance through
        // showTrackInfo.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys written here mirror the ones onCreate reads.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing; otherwise the key is
        // absent and onCreate reads the default 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Asks Audio331476_PlaylistManager to rebuild the playlist from the four track resource
    // arrays. A template carrying id, kind, current shuffle and repeat modes and the owner class
    // is passed through the static setLastPlaylist slot. SAVE_AFTER_EXPANDING asks for
    // Audio331476_playlist.json to be written afterwards, and the receiver stops the animation
    // started here on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331476_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built from resources in onCreate.
        builder.id = "Audio331476/playlist_21";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio331476_PlaylistManager.setLastPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331476_track_files);
        expandIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331476_track_titles);
        expandIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331476_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331476_track_types);
        expandIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331476_playlist.json");
        expandIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    // Binds the current playlist to the list and restores its scroll position. If both playlist
    // and service exist, it may then start playback: autoPlayTrack from the intent takes priority,
    // otherwise pendingAutoPlay starts track 0.
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        // The first call creates the adapter; later calls only swap its playlist, so scroll and
        // view holders are kept.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331476));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        if (playlist == null || audioService == null)
            return;
        if (autoPlayTrack >= 0)
        {
            final Playlist playlist = audioService.getPlaylist();
            boolean isSamePlaylist = this.playlist.isSameAs(playlist);
            // Evaluated as a || (b && !c): playback starts when the service is stopped, or when it
            // is paused on a different playlist, and a paused session on this playlist is left
            // alone. Example: autoPlayTrack 2 with the service paused on another playlist leads to
            // playTrack(2).
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                playTrack(autoPlayTrack);
            // The request is consumed whether or not playback started, so it cannot fire twice.
            autoPlayTrack = -1;
        }
        else
        {
            if (!pendingAutoPlay)
                return;
            final Playlist playlist = audioService.getPlaylist();
            boolean isSamePlaylist = this.playlist.isSameAs(playlist);
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                playTrack(0);
        }
        pendingAutoPlay = false;
    }

    @Override
    public final void onItemClick(final int position)
    {
        // A negative position, such as -1 for a row without an adapter position, is ignored.
        if (position < 0)
            return;

        playTrack(position);
    }

    // Makes index current in the local playlist, hands the whole playlist to the service and
    // starts the service's play action for that index. It returns without playing if the adapter
    // has no item at index or the service is not connected. If the binding was lost, it rebinds
    // with the same intent and leaves the UI refresh to onServiceConnected; otherwise
    // updatePlayerUi runs at once.
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        if (item == null || audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
        startService(intent);
        // A null titleView tells updatePlayerUi to take the new title from the service.
        titleView = null;
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updatePlayerUi();
    }

    // Holds REPEAT_MODE and PLAYLIST_MODE as enum names, written by the two setters and read by
    // loadRepeatPreference and loadShufflePreference.
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.mivorio.dev704580.app802972.AudioActivity", Context.MODE_PRIVATE);
    }

    // Applies the mode to the service and to the local playlist, each only if present. It then
    // updates the indicator and persists the enum name with a synchronous commit, and shows a
    // toast only when message is non-empty.
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message == null || message.length() <= 0)
            return;
        showToast(message);
    }

    // Sets the mode on the local playlist and on the service's playlist. Turning shuffle on
    // reshuffles the local playlist, and the service's playlist is shuffled as well unless
    // hasSameOrder reports it already matches the local order. The mode is then persisted and a
    // toast shown for a non-empty message.
    private void setShuffleMode(Playlist.PlaylistMode playlistMode, String message)
    {
        if (playlist != null)
        {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (audioService != null)
            current = audioService.getPlaylist();
        if (current != null)
        {
            current.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
            {
                if (playlist == null || !current.hasSameOrder(playlist))
                {
                    current.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message == null || message.length() <= 0)
            return;
        showToast(message);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference defaults to OFF, so this is null only when getActivityPreferences
        // returns null; only then do the playlist, then the service, then OFF decide.
        Playlist.RepeatMode repeatMode = loadRepeatPreference();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode()
    {
       // As in getRepeatMode, the stored value defaults to SEQUENTIAL, so the fallbacks apply only
       // when preferences are unavailable.
       Playlist.PlaylistMode playlistMode = loadShufflePreference();
        if (playlistMode == null)
        {
            if (playlist != null)
                playlistMode = playlist.playlistMode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatPreference()
    {
        SharedPreferences preferences = getActivityPreferences();
        // valueOf throws IllegalArgumentException for a name that is not a constant, so
        // REPEAT_MODE must only ever be written with RepeatMode.name().
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaylistMode loadShufflePreference()
    {
        SharedPreferences preferences = getActivityPreferences();
        // The same valueOf rule holds for PLAYLIST_MODE, which setShuffleMode writes with
        // PlaylistMode.name().
        return preferences != null ?
                Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) :
                null;
    }

    private void restoreListScroll()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Reads the listIndex written by saveListScroll, defaulting to 0 (the top row) on the
            // first visit.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and that is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    // The player state name and current index are saved next to the scroll
                    // position whenever a playlist exists.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With showShareAction, share is forced onto the action bar with its own icon; otherwise
        // the item is removed from the menu entirely.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                //noinspection ConstantConditions
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // refreshMenuItem is kept so the animation methods can expand or collapse its action
            // view, and a start requested before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshAnimation();
        }
        else
        {
            // Without a refresh action, the field is cleared so the animation methods only toggle
            // the pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu advanced = item.getSubMenu();
            if (advanced != null)
            {
                // Runs each time the menu opens, so the checked radio items always follow the
                // stored modes. Example: ONE_TRACK checks repeat_mode_single, and any mode other
                // than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
                MenuItem playlistModeAdvanced = advanced
                        .findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (playlistModeAdvanced != null)
                    playlistModeAdvanced.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu advanced = item.getSubMenu();
            if (advanced != null)
            {
                Playlist.RepeatMode advancedRepeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (advancedRepeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeAdvanced = advanced.findItem(id);
                if (repeatModeAdvanced != null)
                    repeatModeAdvanced.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // intercepted decides the result: true reports the item as handled here, and false passes
        // it on to super.onOptionsItemSelected.
        boolean intercepted = true;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
            {
                // Prefers the service's now-playing text unless it is empty or the no_track
                // placeholder, and appends the URI for a remote item. Without a service track, it
                // describes the playlist's current item; if the text is still empty, it names the
                // app.
                String listeningToText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningToText = getString(R.string.listening_to, (Object) title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (listeningToText.length() > 0)
                            listeningToText += " ";
                        listeningToText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningToText = buildShareText(currentItem);
                }

                if (listeningToText.length() == 0)
                    listeningToText = getString(R.string.listening_to, (Object) AppInfo.getAppName(this, accentIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                break;
            }

            case R.id.repeat_mode_off:
                // Repeat items are applied only when a playlist exists; otherwise they fall
                // through to super.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    intercepted = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    intercepted = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    intercepted = false;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items are applied locally and still reported as not intercepted, so
                // super sees them too.
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                intercepted = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                intercepted = false;
                break;

            case R.id.refresh:
            {
                // Saving the scroll first lets restoreListScroll put the list back where it was
                // once the expanded playlist arrives.
                saveListScroll();
                expandPlaylist();
                break;
            }

            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                intercepted = false;
                break;
        }
        return intercepted || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is connected and its playlist isSameAs the local one; the
        // receiver, the seek bar and the transport buttons use it to ignore playback of other
        // playlists.
        if (audioService != null)
        {
            final Playlist playlist = audioService.getPlaylist();
            return this.playlist != null && this.playlist.isSameAs(playlist);
        }
        return false;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position)
    {
        // Each added item uses the track position as its item id and a group number for the
        // action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected
        // dispatches on the group.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs hasVoiceService; the canSet flags all start false, so
            // these entries appear only once the flags are turned on.
            if (canSetRingtone && hasVoiceService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotificationSound)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarmSound)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            addTrackActions(menu, position, audioItem);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int avIndex = item.getItemId();
        // The item id carries the track position, and -1 marks an item added without one, which is
        // left to super.
        if (avIndex == -1)
            return super.onContextItemSelected(item);
        // Info request: the item is stashed and progress dialog 3 is shown, and onPrepareDialog(3)
        // then starts the matching metadata fetch.
        if (item.getGroupId() == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(avIndex);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent;
        switch (item.getGroupId())
        {
            case 1:
                if (!canSetRingtone)
                    return true;
                // When system-settings write access is already granted, setAsSound goes on to the
                // storage-permission step. Otherwise the settings screen opens first, and
                // onActivityResult resumes with the same type and index.
                if (canWriteSettings())
                    setAsSound(1, avIndex);
                else
                    requestWriteSettingsPermission(1, avIndex);
                return true;

            case 2:
                if (!canSetNotificationSound)
                    return true;
                if (canWriteSettings())
                    setAsSound(2, avIndex);
                else
                    requestWriteSettingsPermission(2, avIndex);
                return true;

            case 3:
                if (!canSetAlarmSound)
                    return true;
                if (canWriteSettings())
                    setAsSound(3, avIndex);
                else
                    requestWriteSettingsPermission(3, avIndex);
                return true;

            case 4:
                if (!canShare)
                    return true;
                // Sharing a row uses buildShareText for that item, falling back to the app name,
                // and toasts an error when the item or the playlist is missing.
                intent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(avIndex);
                    if (audioItem != null)
                    {
                        String listeningToText = buildShareText(audioItem);
                        if (listeningToText.length() == 0)
                            listeningToText = getString(R.string.listening_to, (Object) AppInfo.getAppName(this, accentIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
                return true;

            // Download with autoplay, only for downloadable tracks that are not live streams. A
            // play intent for this track and playlist is wrapped in a PendingIntent, together with
            // a second PendingIntent that reloads Audio331476_playlist.json through the manager,
            // so playback can be started once the download finishes. Each PendingIntent takes a
            // fresh RequestCodes.next() value so it stays distinct from others for the same
            // service.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(avIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", avIndex);
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX", Audio331476_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", trackTitle);
                        Intent loadIntent = Audio331476_PlaylistManager.createLoadIntent(this, "Audio331476_playlist.json");
                        playIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // The bound cache service is called directly; when it is not bound,
                            // the same request goes out as a DOWNLOAD intent with the URI and
                            // autoplay data as extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // Plain download with the same eligibility rules as case 11, without autoplay.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(avIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }

            case 13:
            {
                if (playlist != null)
                {
                    // Cancelling a download needs the bound cache service; when it is not bound,
                    // the request is silently dropped.
                    if (audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(avIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;
            }

            case 14:
            {
                // Groups 14 and 15 both play the chosen position.
                playTrack(avIndex);
                return true;
            }

            case 15:
            {
                playTrack(avIndex);
                return true;
            }

            case 16:
                // Pause, like stop below, acts only when the chosen row is the current track of
                // the playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(avIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(avIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 18:
                if (audioService != null && playlist != null)
                {
                    // Resets saved progress to 0. For the current track of the playing playlist,
                    // the service also seeks to 0; for any other track, only the cache service's
                    // stored progress is reset. Rows are redrawn only when one of these branches
                    // ran.
                    boolean transferAlarm = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(avIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUri(avIndex), 0);
                        }
                        transferAlarm = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(avIndex), 0);
                        transferAlarm = true;
                    }
                    if (transferAlarm)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(avIndex);
                    if (audioItem != null)
                    {
                        // Deletion goes through the bound cache service when available, and
                        // otherwise through a DELETE intent carrying the URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    // Storage-permission step: WRITE_EXTERNAL_STORAGE is required. The type (1 to 3) serves as
    // both the pending code and the runtime request code, so onRequestPermissionsResult can tell
    // which sound to set. When permission is already granted, it sets the sound at once and clears
    // the pending fields.
    private void setAsSound(int type, int index)
    {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            // The system asks for an explanation here after an earlier denial. OK then requests
            // the permission, while the negative button or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio331476.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Menu types 1, 2 and 3 become sound values 1, 2 and 4; getSoundTypeName accepts
            // exactly these values, and onRequestPermissionsResult repeats the same mapping.
            switch (type)
            {
                case 1:
                    setTrackAsSound(index, 1);
                    break;
                case 2:
                    setTrackAsSound(index, 2);
                    break;
                case 3:
                    setTrackAsSound(index, 4);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    private void showPermissionRationale(String message,
                                         final DialogInterface.OnClickListener onClickListener,
                                         DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing by back or outside touch goes to onCancelListener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1 to 3 come from setAsSound. An empty result array, which a cancelled
        // request produces, or a denial sets nothing.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(permissionTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(permissionTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(permissionTrackIndex, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending fields are cleared after every result, including codes handed to super.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    // Write-settings step: it explains the need, then opens the system's manage-write-settings
    // screen for this package with request code 50. The pending type and index stay set so
    // onActivityResult can resume; declining or cancelling clears them.
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // From API 23, changing system settings needs an explicit grant that
        // Settings.System.canWrite reports; below API 23 this check returns true.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Completion path of a metadata fetch. It clears the task and pending item, then, through the
    // handler, closes progress dialog 3, fills the dialog fields and shows dialog 2.
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        metadataTask = null;
        pendingItem = null;

        // The handler was created with the activity, so the posted work runs on the main looper,
        // where dialogs may be touched.
        if (handler != null)
        {
            Runnable refreshPipeline = new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // StreamInfo.empty() is compared by identity, so only that exact object,
                    // or null, counts as "no metadata".
                    if (info == null || info == StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else
                    {
                        // With metadata, the stream's song title is added after an empty line, so
                        // "Radio" with song "Song" shows "Radio", a blank line, then "Song". The
                        // status text joins online or offline, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = status + separator + currentListeners + separator + peakListeners + separator + maxListeners + separator + bitRate;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for info shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Setting the flag lets onSaveInstanceState keep the dialog across recreation.
                    showingTrackInfo = true;
                    showDialog(2);
                    isMetadataChanged(item.uri);
                }
            };
            handler.post(refreshPipeline);
        }
    }

    // Returns true when urlString is non-null and differs from lastHtml; onPrepareDialog(3) uses
    // it to decide whether a live stream needs a new stream-info fetch.
    private boolean isMetadataChanged(String urlString)
    {
        String html = lastHtml;
        boolean changed = urlString != null && !urlString.equals(html);
        return changed;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;
        // Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown during a
        // fetch. Both are refilled in onPrepareDialog, and removeDialog(3) discards the progress
        // dialog so the next showDialog(3) builds and prepares it again.
        switch (id)
        {
            case 2:
            {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3:
            {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling with back stops the fetch and closes the dialog; when no task
                        // is running, only the system's own dismissal happens.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text together, or hides all three when the value is null or empty. The
            // title alone falls back to the track_has_no_title string.
            if (showingTrackInfo && trackInfoView != null)
            {
                String message;
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    } else
                    {
                        message = getString(R.string.track_has_no_title);
                        textView.setText(message);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                } else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                } else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                } else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text; scrolling earlier would be clamped against the old content
                            // height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                return;
            }
        }
        else if (id == 3)
        {
            // Chooses the fetch by item kind. Live streams use StreamInfoTask, assets use
            // AssetInfoTask on an opened file descriptor, and everything else uses LocalInfoTask
            // on the URI.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose metadata is unchanged gets no new fetch; the dialog
                    // shows title and description only.
                    if (isMetadataChanged(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoDownloadListener callback = new StreamInfoDownloadListener(this, item);
                        StreamInfoTask remoteInfoTask = new StreamInfoTask(callback);
                        metadataTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListenerImpl callback = new TrackInfoListenerImpl(this, item);
                if (item.isAsset())
                {
                    AssetInfoTask localInfoTask = new AssetInfoTask(callback);
                    metadataTask = localInfoTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is prefixed with the playlist folder when one is set, so
                        // folder "audio" and uri "a.mp3" become "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        localInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    AudioItem audioItem = null;
                                    if (playlist != null && playlist.getCurrentIndex() != -1)
                                        audioItem = playlist.getItem(playlist.getCurrentIndex());
                                    if (audioItem != null && item.title.equals(audioItem.title))
                                        showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        return;
                    }
                }
                LocalInfoTask fileInfoTask = new LocalInfoTask(callback);
                metadataTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, for example after a restore with none saved, the progress
            // dialog is simply closed.
            if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio331476_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // Request 50 returns from the system settings screen. If write access is now
                // granted and a request is pending, the flow resumes at the storage-permission
                // step; otherwise the pending request is dropped.
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                        setAsSound(permissionRequestCode, permissionTrackIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasVoiceService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having voice service; only an explicit
        // PHONE_TYPE_NONE returns false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Checks in order: external storage mounted, playlist present, index valid with an item, item
    // not a live stream, and voice service for a ringtone (type 1). It then hands the item, the
    // playlist folder and the type to SetRingtoneService, whose broadcasts reach
    // SetRingtoneReceiver.
    private void setTrackAsSound(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);
            if (audioItem == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            } else if (audioItem.type.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            } else if (!hasVoiceService() && type == 1)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            } else
            {
                Intent setIntent = new Intent(this, SetRingtoneService.class);
                setIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", audioItem);
                setIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setIntent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setIntent);
                return;
            }
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType)
    {
        // Accepts only sound values 1, 2 and 4 and throws IllegalArgumentException for anything
        // else. Callers must pass the mapped value, so menu type 3 must arrive as 4.
        switch (ringtoneType)
        {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        //noinspection SimplifiableIfStatement
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
    }

    // Builds title with artist, album and year details in parentheses, separated by commas.
    // Example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". A remote
    // item adds a space and its URI, an item without a title falls back to its URI alone, and the
    // result is always wrapped in the listening_to format, even when the inner text is empty.
    private String buildShareText(AudioItem audioItem)
    {
        String listeningToText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            //noinspection ConstantConditions
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasDate)
                            title += ", " + date;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasDate)
                            title += ", " + date;
                    }
                    else if (hasDate)
                    {
                        title += date;
                    }
                    title += ")";
                }
                if (audioItem.isRemote())
                {
                    listeningToText = title;
                    if (listeningToText.length() > 0)
                    {
                        listeningToText += " ";
                    }
                    listeningToText += audioItem.uri;
                }
                else
                {
                    listeningToText = title;
                }
            } else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    listeningToText += audioItem.uri;
                }
            }
        }

        listeningToText = getString(R.string.listening_to, (Object) listeningToText);
        return listeningToText;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // The service receives the local playlist before the play action, and the
                    // intent names the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While the service plays this playlist, prev and next go to it as actions;
                // otherwise only the local playlist's cursor moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    break;
                }
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new state with a toast.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String toastText;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, toastText);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Starts an animation of the refresh icon in the action bar.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            // The menu has not been created yet, so the request is remembered and
            // onCreateOptionsMenu replays it.
            startProgressPending = true;
        }
    }

    /**
     * Stops an animation of the refresh icon in the action bar.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // The flag is cleared so a menu created later does not start an animation that has already
        // been stopped.
        startProgressPending = false;
    }

    /**
     * Updates the display and buttons to reflect the current state of playback.
     */
    private void updatePlayerUi()
    {
        // Looked up again on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached or the
                    // status is empty or no_track, so a status set by a broadcast, such as an
                    // error text, is not overwritten here.
                    if (titleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    int value = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the controls show 0 and
                    // "0:00".
                    if (value != -1)
                    {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    value = audioService.getDuration();
                    if (value != -1)
                        setTotalTimeText(TimeFormatter.format(value));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-per-second progress polling while playing; progressUpdater
                    // keeps reposting itself from there.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);

            }
            else
            {
                // When the service is missing or playing another playlist, the controls are reset
                // to the no-track state and the rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist, accepting one no older than maxAge milliseconds.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.action.LOAD", null, this, Audio331476_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331476_playlist.json");
        // 86,400,000 accepts a saved file up to one day old, and 0 forces a reload. The receiver
        // reacts to PLAYLIST_NOT_LOADED by calling expandPlaylist.
        loadIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.action.SAVE", null, this, Audio331476_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio331476_playlist.json");
        // The playlist travels to the manager through the static setLastPlaylist slot rather than
        // as an intent extra, so the slot is set before the service is started.
        Audio331476_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of the two buttons is visible: pause only when playing and the service's
        // playlist is this one, play in every other case.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
        ImageButton tb = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (tb != null)
        {
            // Shuffle on draws in full textColor, while off restores the plain icon in the dimmed
            // tintColor.
            switch (playlistMode)
            {
                case SHUFFLE:
                    tb.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    tb.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
        {
            // ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and
            // differ only in colour, full textColor against dimmed tintColor.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with an empty text and then reused, so a new message updates the
            // existing toast.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTitleText(String text)
    {
        // statusText is updated even when no title view is found, so saved state and the no_track
        // checks still see the latest text.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    // Each tick flips the current-time text between visible and invisible. Playback receivers
    // start it on pause, and stopBlinking stops it and leaves the text visible.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty and the resolved file
        // exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the track the service is currently on.
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.checkConsistency();
                // Callers assign newPlaylist to this.playlist first, so this compares the
                // service's playlist with the new one. When they differ, the service's playlist
                // must still be isSameAs the new one; otherwise the method returns and the service
                // keeps its own playlist.
                if (!oldPlaylist.isEqualTo(playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in the new playlist, first
                    // by item and then by URI. Example: the service is on index 3 but its current
                    // item now sits at 5 in the new list, so index 5 becomes current.
                    if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            oldTrackIndex = newPlaylist.indexOf(audioItem);
                            if (oldTrackIndex == -1)
                                oldTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                        else
                        {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex))
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                }
                // The new playlist takes over the service's playback state; the service then
                // receives it and restarts its start index at 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Polls the position once a second and reposts itself only while isPlaying, so pausing or
    // stopping ends the loop, as does a null seekBar after onStop. A position of -1 is passed to
    // setProgress, which clamps it to the bar's minimum, and the time text shows "0:00".
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Updates the controls from AudioService broadcasts, ignoring every action unless the
    // service's playlist isSameAs the local one.
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action))
            {
                String audioServiceState = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown or missing state name, so STATE must carry a
                // PlaybackState constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(audioServiceState);
                switch (playbackState)
                {
                    // Preparing shows the pause button, stops blinking and resets the time to 0
                    // before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;

                    case Playing:
                        // Playing rereads everything from the service, which also restarts
                        // progress polling.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused leaves the position frozen and starts the current-time text
                        // blinking.
                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-track state indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                //noinspection ConstantConditions
                if (newText == null || newText.length() == 0)
                    newText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                  newText = "";
                setTitleText(newText);
            }
            else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title, and later Preparing or now-playing
                // broadcasts overwrite it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    // Its onReceive does nothing, and it is not among the receivers registered in onStart.
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; both
    // branches take no action.
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean shouldPlay;
            if ("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before this.playlist is replaced: true when the service is connected
                // and either has no playlist or plays one isSameAs the outgoing local playlist.
                shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the user's stored repeat and shuffle
                // settings override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio331476_PlaylistManager.getLastPlaylist();
                if (playlist != null)
                {
                    Audio331476.this.playlist = playlist;
                    Audio331476.this.playlist.repeatMode = repeatMode;
                    Audio331476.this.playlist.playlistMode = shuffleMode;
                    attachPlaylistToService(Audio331476.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written straight back through the manager.
                    savePlaylist();
                    if (shouldPlay)
                    {
                        audioService.setPlaylist(Audio331476.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // If playback of this playlist is paused, the current-time text starts
                    // blinking to match.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Loading failed, so the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as PLAYLIST_LOADED, but with no explicit save; the expand request
                // already asked the manager to save, and the refresh animation is stopped
                // afterwards.
                shouldPlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio331476_PlaylistManager.getLastPlaylist();
                if (playlist != null)
                {
                    Audio331476.this.playlist = playlist;
                    Audio331476.this.playlist.repeatMode = repeatMode;
                    Audio331476.this.playlist.playlistMode = shuffleMode;
                    attachPlaylistToService(Audio331476.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (shouldPlay)
                    {
                        audioService.setPlaylist(Audio331476.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev704580.app802972.Audio331476.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect, stopping the refresh animation; loading and saving errors are
                    // ignored.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder is cast to ServiceBinder and the service object taken from its
            // serviceReference. serviceBound is set here, while serviceBinding stays set until
            // onStop clears both.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlayingThisPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // When the service holds a non-empty playlist isSameAs the local one, the activity
            // adopts the service's instance so cursor and state are shared; a different non-empty
            // playlist is left alone. An empty or missing service playlist is replaced by the
            // local one.
            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0)
                {
                    if (playlist.isSameAs(current))
                    {
                        playlist = current;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(current);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay request runs here once the service is available;
                // autoPlayTrack takes priority over pendingAutoPlay, and both are consumed.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Sets the shared cache file as current first, then merges this screen's own cache
            // file into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio331476_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Any pending cache task is dropped along with the connection.
            pendingTask = null;
        }
    };

    // Background reconciliation of cache records with the playlist and the files on disk. It reads
    // the activity's fields from the worker thread and returns whether anything changed, so
    // onPostExecute knows whether to redraw the rows.
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Boolean>
    {
        Audio331476 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean hasChanges = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // hasWiFi comes from CacheSettings.isCacheEnabled and isOkToClearCache from
                // CacheSettings.isDownloadAllowed; both are read once per run.
                boolean hasWiFi = CacheSettings.isCacheEnabled();
                boolean isOkToClearCache = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentPlayingAudioItem;
                    if (playingThisPlaylist)
                        currentPlayingAudioItem = activity.audioService.getCurrentItem();
                    else
                        currentPlayingAudioItem = AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop also checks isCancelled, so cancel(true) from onStop ends it
                    // between tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String fromUri = audioItem.uri;
                        boolean isCurrentAudioItem = audioItem.matches(currentPlayingAudioItem);
                        if (activity.audioCacheService.isTracked(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded)
                            {
                                // The downloaded flag survives only when hasWiFi is true and the
                                // cached file exists; in every other case the flag is cleared.
                                if (!(hasWiFi && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(fromUri, false);
                                    hasChanges = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (hasWiFi && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                else
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                hasChanges = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued tracks start downloading only when downloads are allowed and
                            // the track is downloadable and not a live stream.
                            if (isOkToClearCache && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrentAudioItem))
                            {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                hasChanges = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change in any other state.
                        if (playingThisPlaylist && isCurrentAudioItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                            }
                            hasChanges = true;
                        }
                    }
                }
                else
                {
                    // Without a connected player, only the downloaded flags are reconciled, using
                    // the same file and hasWiFi rules as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.isTracked(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.downloaded)
                            {
                                if (hasWiFi && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setDownloaded(fromUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (hasWiFi && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setDownloaded(fromUri, true);
                                else
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            hasChanges = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return hasChanges;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Boolean hasChanges)
        {
            // Rows are redrawn only for a run that finished without cancellation and reported a
            // change.
            if (!isCancelled() && hasChanges && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
