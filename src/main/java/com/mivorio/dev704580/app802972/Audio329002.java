/*
 * Shows one audio playlist above a control bar, plays tracks through a bound AudioService and
 * tracks downloads through a bound AudioCacheService. Both bindings and three local broadcast
 * receivers are set up in onStart and released in onStop. The playlist comes straight from
 * resource arrays, or, when Playlist.isExpandable says so, from Audio329002_PlaylistManager, which
 * is started with LOAD, EXPAND or SAVE actions and answers through its static current playlist and
 * broadcasts. currentList and audioService are the shared state, and most service actions run only
 * when isCurrentPlaylistPlaying finds the service holding this playlist.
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
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for every control button and its own item click and
 * context menu listener for PlaylistAdapter rows. Service references, receivers and view lookups
 * live in fields because binding and broadcasts arrive asynchronously; each consumer checks them
 * for null instead of assuming an order.
 */
public class Audio329002 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * One checker is shared by every instance of the activity; the static block below creates it
     * once, and isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker;

    /**
     * -1 means the id has not been read yet; onCreate fills it from AppInfo.getId once, and the
     * share actions pass it to AppInfo.getAppName to build their fallback text.
     */
    int appId = -1;

    /**
     * The three receiver fields are non-null exactly while registered: onStart creates and
     * registers each one only when its field is null, and onStop unregisters it and sets the field
     * back to null, so repeated start and stop cycles never register a receiver twice.
     */
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Filled in playerConnection.onServiceConnected from the binder's serviceReference and cleared
     * in onDestroy. Binding is asynchronous, so onCreate, onStart and early clicks can all run
     * while it is still null, and every use checks for that first.
     */
    private AudioService audioService;

    /**
     * The playlist this screen shows. It is built from resources in onCreate, replaced by the
     * service's own instance in onServiceConnected when isSameAs matches, and replaced by the
     * manager's playlist when a load or expansion broadcast arrives.
     */
    private Playlist currentList;

    /**
     * Remembers which sound to set while a permission prompt or the system settings screen is
     * open: type 1, 2 or 3 (ringtone, notification, alarm, as the context menu cases pass them)
     * and the track index. -1 in either field means no request is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    private int toolbarColor;

    /**
     * Read from PodcastPreferences in every onStart; the intents built here still send a fixed
     * player type of 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioCacheService audioCacheService;

    private CacheConnectionHelper cacheHelper;

    /**
     * True between cacheConnection.onServiceConnected and either onServiceDisconnected or the
     * unbind in onStop; onStart binds the cache service again only while it is false.
     */
    private boolean cacheBound;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One Toast kept for showToast, so a new shuffle or repeat message replaces the text of the
     * one already on screen instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Both colors are replaced in applyColors: accentColor from the toolbar theme or a swatch,
     * inactiveColor as a dimmed accent. The shuffle and repeat indicators switch between the two
     * to show whether their mode is on.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913; //inactive button color

    /**
     * serviceBound is true once onServiceConnected has run; serviceBinding is set just before
     * bindService so that onStart does not issue a second bind while the first is still pending.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Cached view lookups. The setters look each view up lazily when its field is null, and onStop
     * nulls titleView and seekBar so they are found again next time; refreshPlayerUi also treats a
     * null titleView as a sign that the title must be rewritten.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The context menu adds the ringtone, notification, alarm and share entries only when the
     * matching flag is true, and onContextItemSelected checks the flag again before acting on a
     * chosen entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Track index requested by the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, either in onServiceConnected or in refreshList, whichever first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * blinkOn says which way the next blink tick flips the current time view; statusText mirrors
     * the last text passed to setTrackTitle, is saved across recreation, and is compared with the
     * no_track string to decide whether a later update may overwrite it.
     */
    private boolean blinkOn = false;
    private String statusText;

    /**
     * Created when the activity instance is constructed and used to post dialog work from task
     * callbacks back onto that thread's message loop.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * startRefreshIndicator records the request in startProgressWhenReady instead of expanding the
     * action view.
     */
    private MenuItem refreshMenuItem;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility once: with blinkOn false the time is hidden and blinkOn
            // becomes true, so the next tick shows it again, giving a blink while playback is
            // paused. hideBlink stops the timer and forces the view visible again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when there is no position; the seek bar still
                    // receives that value but the label is set to "0:00" instead of a formatted
                    // time.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The runnable reposts itself one second later only while the service reports
                    // playing, so the chain ends on its own after a pause or stop; refreshPlayerUi
                    // starts it again when playback is found running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio329002.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    static {
        // Runs once when the class is loaded, before any instance exists, so every activity
        // instance uses the same checker.
        reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability question is delegated to the shared checker with the fixed key
        // "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource is used for the toolbar in onCreate and for the analytics title
        // here.
        return this.getString(R.string.Audio329002_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
     * Overridden with an empty body and without calling super, so nothing runs when the user
     * leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order matters: super.onCreate sets up the content and toolbar, the control buttons and
     * the list are wired, saved state is restored, and only then is the playlist chosen, so that
     * the decision can depend on whether a track info dialog was open or being fetched. The
     * service is not bound yet; that happens in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Local broadcast manager, receives broadcasts only in the current app
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Sets the toolbar title from the same resource the analytics title uses.
        setToolbarTitle(R.string.Audio329002_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout; if inflation returns nothing, the
        // stub is hidden so no empty bar takes space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view rather
            // than taking a new one.
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only when their fields are null, and each control registers
        // this activity, so onClick dispatches on the view id.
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

        // Playlist view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler is assumed to exist in audio_main; its size does not change with the
        // adapter content, so setHasFixedSize lets it skip relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app id is looked up once and kept for later share texts.
        if(appId==-1) {
            appId = AppInfo.getId(this);
        }

        // These two locals record whether a track info dialog was shown or still being fetched
        // before recreation; they decide further down whether a cached playlist may be used.
        boolean savedTrackInfo = false;
        boolean gettingTrackInfo = false;

        // The keys read here must match the ones written in onSaveInstanceState; a missing
        // GettingTrackInfo parcelable means no fetch was in progress.
        if(savedInstanceState!=null) {
            savedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem!=null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is put back in the title view at once so it is not blank until
            // the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText!=null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto play extra is read only on a fresh start; after recreation savedInstanceState
        // is not null, so a rotation does not start the same track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // If the playlist isn't currently being expanded or loaded, set it up now
        if(!Audio329002_PlaylistManager.isLoadingOrExpanding(this)) {
            // The playlist counts as expandable depending on the track types and files resources;
            // the result is also saved in the instance state and later decides whether onStop
            // saves the playlist file.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio329002_track_types, R.array.Audio329002_track_files);
            if(playlistExpandable) {
                // Expandable playlists keep the refresh action in the options menu so the user can
                // expand again.
                needRefreshAction = true;
                // Only accept a cached playlist when no track info was being shown or fetched
                boolean useCache = (!(savedTrackInfo||gettingTrackInfo));
                // With no dialog open or pending, a saved playlist up to DateUtils.DAY_IN_MILLIS
                // old, that is 86,400,000 ms, is accepted; otherwise 0 is passed as the maximum
                // age.
                long maxAgeMillis;
                if(useCache) {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                else
                {
                    maxAgeMillis = 0;
                }
                // The load runs in the manager service; its answer arrives as PLAYLIST_LOADED,
                // which installs the playlist, or PLAYLIST_NOT_LOADED, which starts
                // expandPlaylist.
                loadPlaylist(maxAgeMillis);

            }
            else {
                // Not an expandable playlist, build it from the track resources now
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // The id is the same one expandPlaylist gives its playlist, whichever way the list
                // is built.
                expander.id = "Audio329002/playlist_4";
                Playlist.PlaylistBuilder tracks = expander.addTracks(this, R.array.Audio329002_track_files, R.array.Audio329002_track_titles, R.array.Audio329002_track_descriptions, R.array.Audio329002_track_types);
                tracks.kind = Playlist.PlaylistKind.AUTOMATIC;
                // currentList is still null here, so getShuffleMode and getRepeatMode fall back to
                // the stored preferences.
                tracks.playlistMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                // The built playlist becomes currentList and refreshList creates the adapter for
                // it at once; the service receives it later in onServiceConnected.
                currentList = tracks.build();
                refreshList();
            }
        }
        else {
            // We are currently expanding or loading the playlist
            if(savedInstanceState==null) {
                // On a fresh start, show the 'refresh' action if the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio329002_track_types, R.array.Audio329002_track_files);
                // After recreation needRefreshAction keeps the value restored from the bundle
                // instead.
                needRefreshAction = playlistExpandable;
            }
            if(Audio329002_PlaylistManager.isExpanding(this)) {
                // The options menu usually does not exist yet at this point, so
                // startRefreshIndicator only records the request and onCreateOptionsMenu starts
                // the spinner later.
                startRefreshIndicator();
            }
        }


        // Hardware volume keys control the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // getRotation reports the display's current rotation, which is stored in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null) {
            lastRotation = display.getRotation();
        }

        // Passing Color.WHITE makes applyColors take the accent from the toolbar theme instead of
        // using white.
        applyColors(Color.WHITE);

    }

    /**
     * Color.WHITE acts as a sentinel for "no color given": the accent then comes from the toolbar
     * theme's text color, and stays as it was if no toolbar theme is found. Any other value is
     * used directly. inactiveColor starts equal to the accent and is replaced by a dimmed version
     * when a theme exists. Transport buttons, title and times get the accent; shuffle and repeat
     * start inactive, and updateShuffleIndicator and updateRepeatIndicator recolor them for active
     * modes.
     */
    private void applyColors(int primaryColor) {

        if(primaryColor==Color.WHITE) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(toolbarTheme!=0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            accentColor = primaryColor;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(toolbarTheme!=0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView image = (ImageView)this.findViewById(R.id.play);
        if(image!=null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.pause);
        if(image!=null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)this.findViewById(R.id.track_title);
        if(text!=null) {
            text.setTextColor(accentColor);
        }
        text = (TextView)this.findViewById(R.id.time_current);
        if(text!=null) {
            text.setTextColor(accentColor);
        }
        image = (ImageView)this.findViewById(R.id.prev);
        if(image!=null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.next);
        if(image!=null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(image!=null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(image!=null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)this.findViewById(R.id.time_total);
        if(text!=null) {
            text.setTextColor(accentColor);
        }

    }

    /**
     * The parameter accentColor hides the field of the same name, so applyColors receives the
     * swatch accent. A white primary leaves the toolbarColor field and the bar background
     * unchanged; a white accent makes applyColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {

        if(primaryColor!=Color.WHITE) {
            this.toolbarColor = primaryColor;

            // The bar is cast to LinearLayout, so the music_controls layout root has to be a
            // LinearLayout with that id.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

        }

        applyColors(accentColor);

    }

    /**
     * refreshPlayerUi at the end runs before the bind completes, so on a first start it usually
     * shows the idle state; onServiceConnected calls it again once audioService is set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read on every start so a change made elsewhere is picked
        // up.
        playerType = PodcastPreferences.getPlayerType(this);

        // If we are not bound to the service and are not currently binding to it...
        if(!serviceBound && !serviceBinding) {
            // ...then start and bind to the service
            serviceBinding = true;
            // The bind intent carries the START action and a player type extra of 0, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no pending flag, so only cacheBound guards it from a second bind.
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register listeners if necessary
        if(audioReceiver==null) {
            // The filter covers state, now playing text, position, track change and error
            // broadcasts, all handled in AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev704580.app802972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver!=null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        // Ringtone results come back through local broadcasts as well, with separate set and error
        // actions.
        if(ringtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev704580.app802972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver!=null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            // Every result of the playlist manager, loaded, not loaded, saved, expanded or error,
            // is routed to PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver!=null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update player UI with current playback status, not using broadcast receivers
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists are refreshed on return. If the manager reports EXPANDED, the
        // list is expanded again and the method returns; if it reports SAVED, the saved file is
        // reloaded with a one day maximum age; other statuses leave the list alone.
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio329002_PlaylistManager.getStatus(this);
            if(status== PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status==PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * The list scroll position and the playlist's player state are saved each time the activity
     * leaves the foreground, so restoreScroll can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Teardown order: the playlist is saved first while currentList is intact, pending work is
     * cancelled, both services are unbound, receivers are removed, and cached views are dropped so
     * the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is busy with it
        if(playlistExpandable && !Audio329002_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving is skipped while the manager is saving or expanding so it does not collide
            // with work in progress.
            savePlaylistFile();
        }

        // Cancelling with true may interrupt a running doInBackground; the reference is cleared in
        // any case.
        if(playlistCacheTask!=null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbind from AudioService
        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // serviceBinding is cleared with serviceBound so the next onStart starts a fresh bind.
            serviceBinding = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver!=null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver!=null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver!=null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Make sure this will be recreated on next start
        titleView = null;
        // seekBar is found again by refreshPlayerUi, and a null titleView makes it rewrite the now
        // playing text.
        seekBar = null;

        // The spinner is collapsed, and startProgressWhenReady is cleared so a later menu build
        // does not restart it.
        stopRefreshIndicator();
    }

    @Override
    public void onDestroy() {
        // A running track info task is cancelled before super.onDestroy, and pendingItem and
        // audioService are cleared so no later callback finds them set.
        if(currentTask!=null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // Every key written here is read back in onCreate. The track info scroll offset is taken
        // only while the info dialog is showing and its view exists; otherwise no offset is
        // written and onCreate reads the default 0.
        super.onSaveInstanceState(state);

        if(pendingItem!=null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBad7Html);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo&&trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's serviceReference; get() may yield null,
            // which is why the later steps test audioService before use.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();
            // If the service is paused on this playlist, the time display starts blinking at once,
            // the same as when a Paused broadcast arrives.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if(currentList!=null&&audioService!=null) {
                // We have a current playlist, use the service's one if it is the same playlist
                Playlist service_currentPlaylist = audioService.getPlaylist();
                // If the service playlist is empty, fill it from the activity playlist
                if (service_currentPlaylist != null && service_currentPlaylist.size() != 0) {
                    // Only when the service's list isSameAs currentList does the activity switch
                    // to the service's instance, so both hold the same object; a different
                    // non-empty service playlist is left alone and keeps playing.
                    if (currentList.isSameAs(service_currentPlaylist)) {
                        currentList = service_currentPlaylist;
                        // Each time a playlist is handed over, startIndex is set to 0 and auto
                        // play is turned off, so nothing starts playing until an explicit play
                        // request.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_currentPlaylist);
                        }

                    }
                }
                else {
                    audioService.setPlaylist(currentList);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // If we have been asked to auto play a track...
                if (autoPlayTrack >= 0) {
                    // ...then play it and clear the request
                    playTrack(autoPlayTrack);
                    // The request is cleared after being used so a reconnection does not start the
                    // track again.
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                // Else if we have been asked to play the first track
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn now that the modes can also come from the
            // service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // Once bound, the cache service is pointed at "audio_cache.dat" and given
            // "Audio329002_cache.dat" to load and merge.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio329002_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache service reference itself stays set; only the bound flag and cacheHelper
            // are cleared.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * playFirstPending asks for track 0 to be played once the playlist and service are both ready;
     * onCreate clears it and it is cleared again after use.
     */
    private boolean playFirstPending;

    /**
     * playlistExpandable is saved in the instance state; startProgressWhenReady remembers a
     * spinner request made before the menu existed; needRefreshAction decides whether the refresh
     * menu item is kept.
     */
    private boolean playlistExpandable;

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * The playlist handed to the manager here has an id, modes and owner class but no tracks; the
     * manager builds the tracks from the resource ids in the extras, saves the result under the
     * given filename, and reports back with PLAYLIST_EXPANDED. The refresh spinner runs until that
     * broadcast or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent svc = new Intent("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio329002_PlaylistManager.class);

        // Create a playlist from the resources and configuration.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);

        // The id matches the one used for the list built directly in onCreate, whichever way the
        // playlist is built.
        expander.id = "Audio329002/playlist_4";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The empty playlist is put in the manager's static current playlist before the service is
        // started.
        Audio329002_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add the resource IDs for the track data
        svc.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio329002_track_files);
        svc.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio329002_track_titles);
        svc.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio329002_track_descriptions);
        svc.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio329002_track_types);

        // Add the filename to use
        svc.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio329002_playlist.json");

        // Tell the service to save the expanded playlist for next time
        svc.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager runs as a started service, so the expansion goes on even if this activity
        // stops meanwhile.
        startService(svc);

        // Start an indicator
        startRefreshIndicator();

    }

    private PlaylistCacheTask playlistCacheTask;

    /**
     * Returns early without a recycler. Otherwise the adapter is created once and later only given
     * the new playlist, the saved scroll row is restored, and a waiting auto play request is
     * honoured. Example: autoPlayTrack is 3 and the service is paused on another playlist, so
     * track 3 plays; paused on this same playlist, it does not, and in both cases autoPlayTrack
     * returns to -1.
     */
    private void refreshList() {

        if(recyclerView==null) {
            return;
        }

        // If the RecyclerView doesn't yet have an adapter, create one
        if(recyclerView.getAdapter()==null) {
            // The activity is passed three times, once each as context, item click listener and
            // context menu listener, matching the interfaces it implements.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentList, R.layout.audio_list_row_audio329002));
        }
        else {
            // Update the data in the adapter to match the playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null) {
                adapter.setPlaylist(currentList);
            }
        }

        // Restore the scroll position

        restoreScroll();

        // A track is started only if the service is stopped or paused on a different playlist, so
        // a track already playing or paused here is not restarted.
        if(currentList!=null && audioService !=null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentList.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean samePlaylist = currentList.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without a pending request there is nothing to clear, so the method returns
                // before the final reset.
                return;
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click reported for a row no longer in the adapter, are
        // ignored.
        if(position<0) return;
        playTrack(position);
    }

    /**
     * The playlist's current index is set before any check, so even without a service the clicked
     * row becomes current. The item is taken from the adapter, the playlist is pushed to the
     * service, and a play intent carrying the track index is sent with startService. If the
     * service is not bound yet, the same intent is used to bind so the UI is updated once it
     * connects.
     */
    private void playTrack(int index) {

        // Remember the selected track
        if(currentList!=null) {
           currentList.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(currentList);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // The action and target class come from the service itself, so the intent goes to
        // whichever AudioService class is bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);

        startService(intent);
        // Clearing titleView makes refreshPlayerUi look the view up again and rewrite the title
        // from the service's now playing text.
        titleView = null;

        // If the service wasn't already bound, bind to it now so we get updated later
        if(!serviceBound) {
            serviceBinding = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Update the player UI immediately
            refreshPlayerUi();
        }

    }

    /**
     * Shuffle and repeat modes live in their own preferences file, stored as enum constant names;
     * the scroll position uses the activity's private preferences instead.
     */
    private static final String PREF_FILE = "com.mivorio.dev704580.app802972.AudioActivity";

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service, to currentList and to the indicator, then stored with
     * commit, which writes synchronously. A null or empty toastMsg shows nothing, which is how the
     * options menu sets the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {

        if(audioService!=null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(currentList!=null) {
            currentList.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Update the UI if necessary
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * currentList changes first. The service's playlist then gets the same mode, and for SHUFFLE
     * it is shuffled again only when hasSameOrder reports a different order from currentList, or
     * when there is no currentList to compare with; when both fields hold one object, the shuffle
     * above already applied to it.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMsg) {

        Playlist listCopy;

        // Update the activity's playlist first
        if (currentList != null) {
            currentList.playlistMode = shuffleMode;
            if(shuffleMode==Playlist.PlaylistMode.SHUFFLE) {
                currentList.shuffle();
            }
        }

        if(audioService !=null) {
            listCopy = audioService.getPlaylist();
        }
        else {
            listCopy = null;
        }

        if(listCopy!=null) {
            listCopy.playlistMode = shuffleMode;
            if(shuffleMode==Playlist.PlaylistMode.SHUFFLE) {
                if(currentList!=null) {
                    if(!listCopy.hasSameOrder(currentList)) {
                        listCopy.shuffle();
                    }
                }
                else {
                    listCopy.shuffle();
                }
            }
        }

        // The indicator and stored preference are updated even when neither playlist exists yet,
        // so the choice holds for the next list.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Update the UI if necessary
        if (toastMsg != null) {
            if (toastMsg.length() > 0) {
                showToast(toastMsg);
            }
        }
    }

    /**
     * The stored preference wins: readRepeatMode passes OFF as the default, so it yields null only
     * when no preferences object is available, and only then are currentList and the service
     * consulted. Example: nothing stored yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (currentList != null) {
                repeatMode = currentList.repeatMode;
            }
            else if(audioService!=null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference first with SEQUENTIAL as its default, then
     * currentList, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (currentList != null) {
                shuffleMode = currentList.playlistMode;
            }
            else if(audioService!=null) {
                shuffleMode = audioService.getPlaylistMode();
            }
            else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a constant name, so the
     * stored value must be one written by setRepeatMode through name().
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The key is "PLAYLIST_MODE"; like readRepeatMode it relies on the value having been written
     * with name().
     */
    private Playlist.PlaylistMode readShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads the row stored by savePosition, defaulting to 0, from the activity's private
     * preferences, and scrolls the list to it.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs!=null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager!=null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0. The player state and current track are stored
     * only when a playlist exists.
     */
    private void savePosition() {

        if(layoutManager!=null) {

            // Save the first completely visible item on the list
            int index;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index==-1) {
                index=0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor!=null) {
                    editor.putInt("listIndex", index);
                    if(currentList!=null) {
                        editor.putString("playerState", currentList.playerState.name());
                        editor.putInt("currentTrack", currentList.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True while the track info dialog is open or about to be shown; it is saved in the instance
     * state and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    /**
     * The share entry is shown as a toolbar action when shareVisible is true and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
     * requested earlier through startProgressWhenReady is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked radio item in each submenu is set from the current modes each time the menu
        // opens. Example: repeat mode ONE_TRACK checks repeat_mode_single; any shuffle mode other
        // than SEQUENTIAL checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item!=null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if(shuffleMenu!=null) {
                item = shuffleMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item!=null) {
            SubMenu repeatMenu = item.getSubMenu();
            if(repeatMenu!=null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // allow records whether this method handled the item; the shuffle cases leave it false, so
        // those items are passed to super as well after the mode is set.
        boolean allow;
        allow = false;

        switch (item.getItemId()) {

            case R.id.share: {
                // With a track in the service, the text is built from the now playing text, unless
                // it is empty or the no_track string, followed by the track's URI if remote.
                // Example: now playing "Song A" with a remote item gives listening_to("Song A"), a
                // space, then the URI. Without a service track, the playlist's current item is
                // described instead.
                String shareText = "";

                if(audioService!=null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if(nowPlayingText!=null&&nowPlayingText.length()>0&&!nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2!=null&&item2.isRemote()) {
                        if(shareText.length()>0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                }
                else if(currentList!=null && currentList.getCurrentIndex()!=-1) {
                    shareText = describeItem(currentList.getCurrentItem());
                }
                // If nothing could be described, the app name fills the listening_to template so
                // the share text is never left empty.
                if(shareText.length()==0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                allow = true;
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

            case R.id.repeat_mode_off: {
                if(currentList!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    allow = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(currentList!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    allow = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(currentList!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    allow = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // This item only shows the no_current_track message; it neither scrolls nor
                // selects.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                allow = true;
                break;
            }

            case R.id.stop: {
                // Stopping sends the service's own stop action; if the service is not connected
                // yet the item is still treated as handled.
                if(audioService!=null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                allow = true;
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved before the playlist is rebuilt, so restoreScroll returns
                // to it when the expanded list arrives.
                savePosition();
                expandPlaylist();

                allow = true;
                break;

            }

        }

        if(!allow) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * True whenever the service holds a playlist isSameAs currentList, whether it is playing,
     * paused or stopped; false while either side is null.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService!=null && currentList!=null && currentList.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the track index, so one item id can appear under several groups.
     */
    private static final int RINGTONE_CONTEXT_ID = 1;
    private static final int NOTIFICATION_CONTEXT_ID = 2;
    private static final int ALARM_CONTEXT_ID = 3;
    private static final int SHARE_CONTEXT_ID = 4;
    private static final int TRACK_INFO_CONTEXT_ID = 6;

    private static final int DOWNLOAD_AND_PLAY_ID = 11;
    private static final int DOWNLOAD_ID = 12;
    private static final int PURGE_FROM_CACHE_ID = 13;
    private static final int PLAY_SELECTED_ID = 14;
    private static final int PLAY_ID = 15;

    private static final int PAUSE_ID = 16;
    private static final int STOP_ID = 17;
    private static final int REWIND_ID = 18;
    private static final int DELETE_FROM_CACHE_ID = 19;


    /**
     * Returns without adding anything for an invalid index. The header shows the item's title, and
     * the track info entry is added only when the item exists; the remaining entries depend on the
     * allow flags, and addTrackActions is then given the item, which may be null.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {

        // Only valid tracks get a menu
        if(currentList==null || currentList.isValidIndex(index)==false) {
            return;
        }

        // Set the title
        AudioItem item = currentList.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_CONTEXT_ID, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires isPhoneDevice, since a device without telephony cannot
        // use a ringtone.
        if(ringtoneAllowed&&isPhoneDevice()) {
            menu.add(RINGTONE_CONTEXT_ID, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if(notificationAllowed) {
            menu.add(NOTIFICATION_CONTEXT_ID, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if(alarmAllowed) {
            menu.add(ALARM_CONTEXT_ID, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if(shareAllowed) {
            menu.add(SHARE_CONTEXT_ID, index, Menu.NONE, R.string.audio_context_menu_share);
        }
        addTrackActions(menu, index, item);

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

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the track index; -1 means the item was not created with an index, so
        // it goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;

        switch (item.getGroupId()) {

            // The track must exist, be downloadable and not be a live stream. The cache service
            // gets a PendingIntent that later starts AudioService with the track index, playlist
            // id, manager prefix and title, plus a nested PendingIntent that can load the saved
            // playlist file.
            case DOWNLOAD_AND_PLAY_ID: {
                if(currentList!=null) {
                    audioItem = currentList.getItem(index);
                    if (audioItem!=null&&audioItem.isDownloadable()&&!audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // extras do not distinguish PendingIntents, so identical intents with one
                        // code would share a single PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentList;
                        String title = audioItem.title;
                        Intent autoplayIntent = new Intent("com.mivorio.dev704580.app802972.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", index);
                        autoplayIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            autoplayIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_ID", playlist.id);
                        }

                        autoplayIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_MANAGER_PREFIX", Audio329002_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.mivorio.dev704580.app802972.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio329002_PlaylistManager.createLoadIntent(this, "Audio329002_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev704580.app802972.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode, autoplayIntent, 0);

                        if (pending != null) {
                            // With the cache service bound, it is called directly; otherwise a
                            // DOWNLOAD intent with the same URI, auto play flag and PendingIntent
                            // starts it.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pending);
                            } else {
                                Intent download = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY_INTENT", pending);
                                startService(download);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Plain download without auto play, with the same downloadable and not live stream
            // checks and the same bound or started fallback.
            case DOWNLOAD_ID: {
                if(currentList!=null) {
                    audioItem = currentList.getItem(index);
                    if (audioItem!=null&&audioItem.isDownloadable()&&!audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent download = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev704580.app802972.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            }

            case PURGE_FROM_CACHE_ID: {
                // cancelDownload is only attempted while the cache service is bound; there is no
                // started service fallback here.
                if(currentList!=null&&audioCacheService!=null) {
                    audioItem = currentList.getItem(index);
                    if (audioItem!=null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case DELETE_FROM_CACHE_ID: {
                // Deleting from the cache falls back to a DELETE intent when the cache service is
                // not bound.
                if(currentList!=null) {
                    audioItem = currentList.getItem(index);
                    if (audioItem!=null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent delete = new Intent("com.mivorio.dev704580.app802972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev704580.app802972.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }

                }
                break;
            }

            case PLAY_SELECTED_ID: {
                // index contains our play list id
                playTrack(index);

                break;
            }

            case PLAY_ID: {
                // index contains our play list id
                playTrack(index);

                break;
            }

            case PAUSE_ID: {
                // index contains our play list id
                if(audioService!=null&&currentList!=null) {
                    Playlist listCopy = audioService.getPlaylist();
                    boolean samePlaylist = (currentList.isSameAs(listCopy));
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is the current track, so the menu cannot pause a different track.
                    if(samePlaylist&&currentList.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            case STOP_ID: {
                // index contains our play list id
                if(audioService!=null&&currentList!=null) {
                    Playlist listCopy = audioService.getPlaylist();
                    boolean samePlaylist = (currentList.isSameAs(listCopy));
                    if(samePlaylist&&currentList.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // On the current track of the playing list the service seeks to 0 and the stored cache
            // progress is reset; for any other track only the cache progress is reset, which needs
            // the cache service. Rows are refreshed whenever something changed.
            case REWIND_ID: {
                // index contains our play list id
                if(audioService!=null&&currentList!=null) {
                    boolean updated = false;
                    Playlist listCopy = audioService.getPlaylist();
                    boolean samePlaylist = (currentList.isSameAs(listCopy));
                    if(samePlaylist&&currentList.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService!=null) {
                            audioCacheService.setProgress(currentList.getTrackUri(index), 0);
                        }
                        updated = true;
                    }
                    else if(audioCacheService!=null) {
                        audioCacheService.setProgress(currentList.getTrackUri(index), 0);
                        updated = true;
                    }
                    if(updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case TRACK_INFO_CONTEXT_ID: {
                if( currentList!=null ) {
                    AudioItem item1 = currentList.getItem(index);
                    if (item1!=null) {
                        // The chosen item is parked in pendingItem before showDialog(3), because
                        // onPrepareDialog for the progress dialog reads it to start the fetch.
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;
            }


            case RINGTONE_CONTEXT_ID: {
                if(!ringtoneAllowed) {
                    break;
                }
                // Sound setting needs the system write settings permission first and external
                // storage permission second: without the first, requestWriteSettings sends the
                // user to system settings and onActivityResult resumes the request.
                if(canWriteSettings()) {
                    setSoundWithPermission(1, index);
                }
                else {
                    requestWriteSettings(1, index);
                }
                break;
            }

            case NOTIFICATION_CONTEXT_ID: {
                if(!notificationAllowed) {
                    break;
                }
                if(canWriteSettings()) {
                    setSoundWithPermission(2, index);
                }
                else {
                    requestWriteSettings(2, index);
                }
                break;
            }

            case ALARM_CONTEXT_ID: {
                if(!alarmAllowed) {
                    break;
                }
                if(canWriteSettings()) {
                    setSoundWithPermission(3, index);
                }
                else {
                    requestWriteSettings(3, index);
                }
                break;
            }

            case SHARE_CONTEXT_ID: {

                if(!shareAllowed) {
                    break;
                }

                Intent share = null;

                if( currentList!=null ) {
                    AudioItem item1 = currentList.getItem(index);
                    if (item1!=null) {
                        // Falls back to the app name text when describeItem gives nothing, the
                        // same fallback the options menu share uses.
                        String shareText = describeItem(item1);
                        if(shareText.length()==0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if(share!=null) {
                    startActivity(share);
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);

        }


        return true;
    }

    /**
     * The request is stored before anything else because every path may finish asynchronously.
     * Without storage permission, either a rationale dialog or the system prompt is shown, using
     * the request type as the request code so onRequestPermissionsResult can tell types apart.
     * With permission, types map to sound types 1, 2 and 4, type 3 the alarm becoming 4, matching
     * getTypeLabel.
     */
    private void setSoundWithPermission(int requestType, int index) {

        this.pendingRequestType = requestType;
        this.pendingRequestIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We should show an explanation if needed
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int result) {
                        // Only the positive button returns early and keeps the pending request for
                        // onRequestPermissionsResult; negative or any other button falls through
                        // and clears it.
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Keep the pending request for the permission result
                                ActivityCompat.requestPermissions(Audio329002.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else {
            // Already have the permission
            switch(requestType) {
                case 1: {
                    setSoundFromTrack(index, 1);
                    break;
                }
                case 2: {
                    setSoundFromTrack(index, 2);
                    break;
                }
                case 3: {
                    setSoundFromTrack(index, 4);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * One listener serves both buttons, which is why the listeners here switch on the button
     * value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code equals the request type from setSoundWithPermission, so 1, 2 and 3
        // become sound types 1, 2 and 4. The pending request is cleared afterwards in every case,
        // granted or not.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingRequestIndex, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingRequestIndex, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(this.pendingRequestIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * The pending request survives the dialog and the system screen it opens; only a negative
     * answer or cancel clears it. The screen is started with request code 50, which
     * onActivityResult uses to retry.
     */
    private void requestWriteSettings(int requestType, int index) {
        this.pendingRequestType = requestType;
        this.pendingRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int result) {
                switch (result) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Keep the pending request for the settings result
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system settings screen open for this app
                        // directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev704580.app802972"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        break;
                    }
                    default: {
                        break;
                    }
                }
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Before Android M, API level 23, the permission is granted at install time, so it is reported
     * as available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The item whose details are being fetched; it is parcelled into the saved state and restored
     * in onCreate, and onPrepareDialog for dialog 3 reads it to start the fetch.
     */
    AudioItem pendingItem;


    /**
     * Called from task callbacks; the task and pending item are cleared at once, and the dialog
     * work is posted to uiHandler. StreamInfo.empty() is compared by identity as the marker for
     * "no stream data", giving just the title and no stream section. Otherwise the song title is
     * added after two line separators, for example "Radio" and "Song" become "Radio", two line
     * breaks, "Song", and the status, listener, peak, maximum and bitrate lines are joined with
     * separators.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {

        currentTask = null;
        pendingItem = null;

        if(uiHandler!=null) {

            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    if( result!=null) {

                        if(result== StreamInfo.empty()) {

                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";

                        }
                        else {

                            final String separator = System.getProperty("line.separator");

                            if( result.getSongTitle().length()>0) {
                                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            // status 0 selects the offline text; any other value selects online.
                            trackInfoShoutcast = getString(result.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline ) + separator
                                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
                                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
                                    + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
                                    + getString(R.string.metadata_bitrate, result.bitrate);

                        }
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so those sections are emptied
                    // and hidden by onPrepareDialog.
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
     * The dialog 2 texts. Empty or null strings hide their section, and all of them are saved
     * across recreation together with the scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A URL counts as new unless it is null or equal to the last failing one. Example: after "u1"
     * failed, "u1" gives false and "u2" gives true, so only one failure is remembered at a time.
     */
    private boolean isNewUrl(String url) {
        if(url!=null) {
            if(!url.equals(lastBad7Html)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Written from the stream task's error callback and read in onPrepareDialog, hence volatile;
     * it is also saved in the instance state so the failure is remembered after recreation.
     */
    volatile String lastBad7Html;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog and onSaveInstanceState both look up
     * views inside it.
     */
    private View trackInfoView;

    /**
     * The task behind the progress dialog; cancelling the dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask currentTask;


    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Id 2 is the info dialog, whose OK button and cancel both clear showingTrackInfo; id 3 is
        // an indeterminate progress dialog whose cancel stops the fetch and removes it, so the
        // next showDialog(3) builds a fresh one.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:
                // The views are refilled on every showing because a managed dialog is created once
                // and then reused.
                if(showingTrackInfo && trackInfoView!=null) {

                    // Title
                    TextView textView;

                    // An empty title falls back to the track_has_no_title text instead of hiding
                    // the section.
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleText!=null) {
                        if(trackInfoTitle!=null&& trackInfoTitle.length()>0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section's heading, divider line and text are shown or hidden together,
                    // so an empty value leaves no orphan heading.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist !=null&& trackInfoArtist.length()>0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum !=null&& trackInfoAlbum.length()>0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear !=null&& trackInfoYear.length()>0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast !=null&& trackInfoShoutcast.length()>0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription !=null&& trackInfoDescription.length()>0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if(textView!=null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view is laid out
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
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if(textView!=null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            break;

            case 3:
                if(pendingItem!=null) {
                    final AudioItem item = pendingItem;
                    // Live streams query stream info unless the URL is the one that last failed,
                    // in which case the empty marker shows the title alone without a network call.
                    // Other tracks read their tags with an asset or a local file task.
                    if(item.type.isLiveStream()) {
                        if(isNewUrl(item.uri)) {
                            // This stream hasn't failed during this session, try loading its info
                            pendingItem = item;
                            StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {

                                @Override
                                public void onError(String uri, int code) {
                                    // Remember the failed URL so it isn't tried again during this session
                                    lastBad7Html = item.uri;
                                }

                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    // showTrackInfo posts to the UI thread itself, so the callback
                                    // may come from any thread.
                                    showTrackInfo(item, result);
                                }
                            };

                            StreamInfoTask loader = new StreamInfoTask(callback);
                            currentTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                        else {
                            // The URL is the last known bad one so just show what we have now
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // The dialog shows the track's tags; a track that can't be read
                                // shows them empty.
                                removeDialog(3);
                                currentTask = null;
                                pendingItem = null;
                                trackInfoTitle = item.title;
                                // A null trackInfo, meaning the file could not be read, gives
                                // empty strings so those sections are hidden.
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        // Assets are opened relative to the playlist folder when one is set.
                        // Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        if(item.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try {
                                String uri = item.uri;
                                String assetDir = currentList != null ? currentList.folder : null;
                                String assetUri;
                                if(assetDir==null||"".equals(assetDir)) {
                                    assetUri = uri;
                                }
                                else {
                                    assetUri = assetDir + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the title is still shown:
                                // showTrackInfo is called with null, which removes the progress
                                // dialog and shows the title alone.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if(uiHandler!=null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            LocalInfoTask task = new LocalInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With no pending item, for example after the fetch was cancelled, the
                    // progress dialog is removed on a later pass of the message loop rather than
                    // inside onPrepareDialog.
                    if(uiHandler!=null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;

        }

    }

    /**
     * 50 stays apart from the permission request codes 1 to 3 used by setSoundWithPermission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // The result code is not consulted; canWriteSettings asks the system directly. If
                // it is still refused, the pending request is dropped.
                if (canWriteSettings()) {
                    // Try it again
                    if (pendingRequestType != -1 && this.pendingRequestIndex != -1) {
                        setSoundWithPermission(this.pendingRequestType, this.pendingRequestIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    this.pendingRequestIndex = -1;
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
     * Only an explicit PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated
     * as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index and item, not a live
     * stream, and for type 1 a phone. Each failure shows its own message and stops; success starts
     * SetRingtoneService with the item, the playlist folder and the type, whose answer comes back
     * as a broadcast.
     */
    private void setSoundFromTrack(int index, int ringtoneType) {

        if(isExternalStorageMounted()) {

            if (currentList != null) {
                AudioItem item = null;
                if(currentList.isValidIndex(index)) {
                    item = currentList.getItem(index);
                }
                if (item != null) {

                    // If this is a live stream, return now with an error message
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneDevice() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Launch a service to set the track as the ringtone, notification or alarm sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.AUDIO_FOLDER", currentList.folder);
                    intent.putExtra("com.mivorio.dev704580.app802972.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts only 1, 2 and 4, the values setSoundWithPermission produces; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {

        String label;

        switch(ringtoneType) {
            case 1: {
                label = this.getString(R.string.ringtone);
                break;
            }
            case 2: {
                label = this.getString(R.string.notification_sound);
                break;
            }
            case 4: {
                label = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return label;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With a title, extras are appended in parentheses. Example: title "T", album "A", artist "R"
     * and no details give "T (A, R)"; a remote item then adds a space and its URI. Without a title
     * the URI alone is used. The result is always passed through the listening_to template.
     */
    private String describeItem(AudioItem item) {

        String shareText = "";

        if(item!=null) {

            String title = item.title;
            if (title != null && title.length() > 0) {
                shareText = title;
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.details;
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showShoutCast = (shoutcast != null && shoutcast.length() > 0);
                if (showAlbum || showArtist || showShoutCast) {
                    shareText += " (";
                    if (showAlbum) {
                        shareText += album;
                        if (showArtist) {
                            shareText += ", " + artist;
                        }
                        if (showShoutCast) {
                            shareText += ", " + shoutcast;
                        }
                    } else if (showArtist) {
                        shareText += artist;
                        if (showShoutCast) {
                            shareText += ", " + shoutcast;
                        }
                    } else if (showShoutCast) {
                        shareText += shoutcast;
                    }
                    shareText += ")";
                }

                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    String url = item.uri;
                    shareText += url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    @Override
    public void onClick(View view) {

        if(view==null) {
            return;
        }

        int id = view.getId();

        // Play pushes currentList to the service and plays its current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentList);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev704580.app802972.extra.TRACK_INDEX", currentList != null ? currentList.getCurrentIndex() : 0);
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

            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local playlist's current index moves and the rows are redrawn, so the user
            // can choose a track before playback starts.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentList != null) {
                currentList.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentList != null) {
                currentList.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Tapping the shuffle icon toggles between SEQUENTIAL and SHUFFLE and shows a toast
            // naming the new state.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady is set and onCreateOptionsMenu starts the spinner once the item is
     * created.
     */
    private void startRefreshIndicator() {
        if(refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // The menu item isn't available yet, start when it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request, so a later
     * menu build does not restart it.
     */
    private void stopRefreshIndicator() {
        if(refreshMenuItem!=null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Every broadcast is ignored unless the service currently holds this activity's playlist, so
     * another screen's playback does not change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only handle broadcasts while the service plays this activity's playlist
            if (!(isCurrentPlaylistPlaying())) {
                return;
            }

            if ("com.mivorio.dev704580.app802972.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.STATE");
                intent.getIntExtra("com.mivorio.dev704580.app802972.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name. Playing restarts the progress
                // updates, Paused starts the blink, Stopped resets the time, and Preparing shows
                // the now playing text with the pause button.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideBlink();
                        // If there was prior status text, erase it now
                        if(statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev704580.app802972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev704580.app802972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now playing text has changed
                String text = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and earlier status text
                // other than no_track is on screen, the title is blanked instead of showing the
                // new text.
                if(text==null||text.length()==0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if(audioService!=null&&audioService.getState()==AudioService.PlaybackState.Stopped) {
                        if(statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev704580.app802972.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev704580.app802972.broadcast.ERROR".equals(action)) {
                // There was an error during playback, display a message in the now playing area
                String errorMessage = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.ERROR_MESSAGE");
                // Playback errors replace the title text; a missing message leaves the title
                // alone.
                if(errorMessage!=null) {
                    setTrackTitle(errorMessage);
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
     * Loaded and expanded results install the manager's static playlist as currentList, keep the
     * stored shuffle and repeat modes, sync the service, and redraw. A missing saved playlist
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if the service has none or is playing the current one
                boolean makeCurrentList;

                // makeCurrentList compares the service playlist with the old currentList, so it
                // must be computed before currentList is replaced below.
                if(audioService ==null) {
                    makeCurrentList = false;
                }
                else {
                    Playlist playlistToTest = audioService.getPlaylist();
                    if(playlistToTest==null) {
                        makeCurrentList = true;
                    }
                    else {
                        makeCurrentList = playlistToTest.isSameAs(currentList);
                    }
                }

                // The modes are read before the swap; since stored preferences come first, the new
                // list inherits the user's last choice rather than whatever the file held.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistMode oldShuffleMode = getShuffleMode();

                // There is a new playlist, make it the current track list
                Playlist playlist = Audio329002_PlaylistManager.getCurrentPlaylist();
                if(playlist!=null) {
                    currentList = playlist;
                    currentList.repeatMode = oldRepeatMode;
                    currentList.playlistMode = oldShuffleMode;

                    syncServicePlaylist(currentList);
                    refreshList();
                    updateModeIndicators();

                    // The loaded list is written back at once with the modes and current index it
                    // now has.
                    savePlaylistFile();

                    if(makeCurrentList) {
                        audioService.setPlaylist(currentList);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else
            if("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist. Expand the track list.
                expandPlaylist();
            }
            else
            if("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Hand the new playlist to the service only if the service has none or is playing the current one
                boolean makeCurrentList;

                // Same handling as a load, except the file is not written here, since
                // expandPlaylist asked the manager to save after expanding, and the spinner is
                // stopped.
                if(audioService ==null) {
                    makeCurrentList = false;
                }
                else {
                    Playlist playlistToTest = audioService.getPlaylist();
                    if(playlistToTest==null) {
                        makeCurrentList = true;
                    }
                    else {
                        makeCurrentList = playlistToTest.isSameAs(currentList);
                    }
                }

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistMode oldShuffleMode = getShuffleMode();

                // There is a new playlist, make it the current track list
                Playlist playlist = Audio329002_PlaylistManager.getCurrentPlaylist();
                if(playlist!=null) {
                    currentList = playlist;
                    currentList.repeatMode = oldRepeatMode;
                    currentList.playlistMode = oldShuffleMode;

                    syncServicePlaylist(currentList);
                    refreshList();
                    updateModeIndicators();

                    if(makeCurrentList) {
                        audioService.setPlaylist(currentList);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh indicator
                stopRefreshIndicator();

            }
            else
            if("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been saved to local storage
            }
            else
            if("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText hides the field, so an error status never changes the now
                // playing text; only ERROR_EXPANDING has an effect, stopping the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS");
                if (statusText != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {

                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshIndicator();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Moves the given playlist into the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist playlist) {
        // If the service playlist is a different list, not isSameAs, the method returns and leaves
        // it alone. Otherwise, unless isEqualTo matches currentList, the service's current index
        // is carried over. If that index no longer points at the item the service is playing, the
        // item is looked up in the new list, first by item and then by URI. The player state is
        // copied across, and a service without any playlist simply receives the new one.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(currentList)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Redraws both indicators from getShuffleMode and getRepeatMode, so they follow the stored
     * preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False unless the cache service is bound and the name is non-empty; otherwise the file at the
     * service's path for that name must exist.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The manager reads the list from its static current playlist, so it is set just before the
     * SAVE service starts; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent svc = new Intent("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.action.SAVE", null, this, Audio329002_PlaylistManager.class);
        svc.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio329002_playlist.json");
        Audio329002_PlaylistManager.setCurrentPlaylist(currentList);
        startService(svc);
    }

    /**
     * The file name matches the one used for saving and expanding; the maximum age decides whether
     * the manager accepts the saved file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svc = new Intent("com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.action.LOAD", null, this, Audio329002_PlaylistManager.class);

        // Add the filename to use
        svc.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", "Audio329002_playlist.json");

        svc.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(svc);
    }

    /**
     * The seek bar is looked up every time because onStop drops it. When the service holds this
     * playlist, the bar is enabled, sized to the duration and set to the current position, with
     * the times filled in; otherwise the whole bar is reset to the idle look.
     */
    private void refreshPlayerUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar!=null) {
            if ((audioService != null && isCurrentPlaylistPlaying())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was dropped or the status is empty
                    // or no_track, so an error message shown earlier is not overwritten on every
                    // refresh.
                    if (titleView == null || statusText==null || statusText.equals(getString(R.string.no_track))) {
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
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The one second progress loop starts only while playing; progressRunnable
                    // then keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on each refresh. Only user drags seek,
                // and only while this playlist is in the service; the time label follows the drag
                // in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isCurrentPlaying = (isPlaying && isCurrentPlaylistPlaying());

        if(playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if(isCurrentPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if(isCurrentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only recolors the icon with the accent, while the other modes also reset the
     * drawable to the plain shuffle icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {

                    int shuffleDrawable;

                    shuffleDrawable = R.drawable.ic_shuffle_black_24dp;

                    indicator.setImageDrawable(getResources().getDrawable(shuffleDrawable));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
                default: {

                    int shuffleDrawable;
                    shuffleDrawable = R.drawable.ic_shuffle_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(shuffleDrawable));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat one drawable. ALL_TRACKS keeps the plain repeat icon, and the
     * final setColorFilter call leaves it in the accent color; OFF and any other mode show it
     * dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int c = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(c);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created once with empty text and reused.
     */
    private void showToast(String message) {

        if(message!=null&&message.length()>0) {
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
     * The times and title views are looked up lazily on first use, so each setter works before or
     * after the bar is inflated.
     */
    private void setTotalTime(String total) {
        if(totalTimeView==null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView!=null) {
            totalTimeView.setText(total);
        }
    }

    private void setCurrentTime(String current) {
        if(currentTimeView==null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView!=null) {
            currentTimeView.setText(current);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView==null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView!=null) {
            titleView.setText(title);
        }
    }

    /**
     * The timer is stopped and the time forced visible only when the time view has been found;
     * otherwise the call has no effect.
     */
    private void hideBlink() {
        if (blinkTimer != null && currentTimeView!=null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the cache state of the playlist's tracks in line with the player and the cached files
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * doInBackground and onPostExecute reach every piece of state through this reference, so
         * it has to point at a live activity before execute is called.
         */
        Audio329002 activity;

        /**
         * Rows are redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * For each tracked URI, the downloaded flag is made to match a present cache file, and a
         * queued track is downloaded when auto download is on. PLAYING or STREAMING marks on
         * tracks that are not current become STOPPED. With a service on this playlist, the current
         * track is marked STREAMING, PLAYING or PAUSED, and a stopped current track is left as it
         * is. The loop stops early on cancellation and returns whether any state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentList;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentList.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, and samePlaylist is false for every row.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentList.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentList.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag without a usable file, cache disabled or
                                    // file gone, is cleared.
                                    if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file is present, and falls back to NONE when it is not.
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused is
                                    // skipped, so it does not count as a change.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flag and the DOWNLOADED state
                    // are reconciled; the continue statements skip tracks that already match their
                    // file.
                    int count = activity.currentList.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.currentList.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentList != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
