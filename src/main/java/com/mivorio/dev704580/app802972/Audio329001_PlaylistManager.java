/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist and rejects
 * it when it is too old, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist links
 * these steps, so EXPAND and SAVE act on whatever the last load or expansion left there. Each
 * status change goes to the volatile field and to private shared preferences, where the static
 * readers see it. Results go out as local broadcasts, and CANCEL takes effect as soon as it is
 * delivered in onStartCommand.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio329001_PlaylistManager extends IntentService {

    /**
     * Prefix for the actions and the broadcast actions; with its trailing dot removed it is also
     * the shared preferences file name.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev704580.app802972.Audio329001.PlaylistManager.";

    //^ Actions handled by this service
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //^ Extras that we use in our intents.
    public final static String
            EXTRA_FILES_RES_ID            = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID           = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_FILENAME                = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID             = "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS                  = "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS";

    //^ Static member to hold the Playlist that we've last loaded or expanded.
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader             loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Starts as UNKNOWN; broadcastError and the not-loaded broadcast send its current name, so it
     * must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio329001_PlaylistManager() {
        super("Audio329001_PlaylistManager");
    }

    /**
     * Lets other classes in the package replace the playlist that the next EXPAND or SAVE will
     * use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio329001_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    // Cancels a load that is still running unless a save is in progress,
    // and any expansion that is still running.
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so cancelling does not wait behind the
        // intent still being handled; the cancel intent is still passed to super and queued, and
        // onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        // NOTE: Status changes are kept both in the status member, which is
        // published in broadcasts, and in the shared preferences, where the
        // static status readers below can see them.
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L /* 24 hours as default value */);
            // A null or empty filename fails before any loader is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked before the result, so a playlist that finished loading is
            // still discarded if CANCEL arrived during the load.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers that call getCurrentPlaylist get
                    // this playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,  loadedPlaylist.id);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING from
                // loadPlaylist, or still LOADING when the loader ended failed without throwing.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcaster.sendBroadcast(broadcastIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist; with
            // none it reports ERROR_EXPANDING without a playlist id.
            Playlist loadedInputPlaylist = currentPlaylist;
            if (loadedInputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String expandingInputPlaylistId = loadedInputPlaylist.id;
            // A missing extra gives resource id 0, which getStringArray cannot resolve, so callers
            // must pass all four array ids.
            final int filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename        = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving, but a null filename with the flag set still makes
            // this true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedInputPlaylist.id);
                return;
            }
            else {
                // NOTE: If no resources are available, nothing gets expanded.
                Resources resources = null;
                if (loadedInputPlaylist != null) {
                    resources = getResources();
                }

                if (resources != null) {
                    // The builder keeps the input playlist's id, title, author, image URL,
                    // description and link; only the tracks come from the resource arrays.
                    expander = new Playlist.PlaylistBuilder(loadedInputPlaylist.id, loadedInputPlaylist.title);
                    if (expander != null) {
                        final String files[] = resources.getStringArray(filesResId);
                        final String titles[] = resources.getStringArray(titlesResId);
                        final String descriptions[] = resources.getStringArray(descriptionsResId);
                        final String trackTypes[] = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistBuilder builder = expander;
                        builder.author = loadedInputPlaylist.author;
                        builder.imageUrl = loadedInputPlaylist.imageUrl;
                        builder.description = loadedInputPlaylist.description;
                        builder.link = loadedInputPlaylist.link;
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building because onStartCommand or onDestroy may call
            // expander.cancel() from the main thread while tracks are being added.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandingInputPlaylistId);
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Passed the expanded playlist, not the input one.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the input playlist, so a later SAVE or EXPAND works on the expanded
                    // one.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,  expandedPlaylist.id);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
                // and to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandingInputPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds now; a null playlist or filename ends in
            // ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // NOTE: Nothing to do here; cancelling is handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and the saved copy
     * is not too old; every other path returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        // Kept in the field so onStartCommand and onDestroy can cancel this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)  {
            try {
                // Taken before load runs, so the age is measured from the start of the load back
                // to the loader's timestamp.
                final long fileLastModifiedMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()  &&  !loader.isFailed()) {
                    long fileAgeMillis = (fileLastModifiedMillis - loader.timestamp);
                    // A max age of 0 or less accepts any age. With the default 86400000 ms, a
                    // timestamp 25 hours old gives an age of 90000000 and is STALE, and a
                    // timestamp later than now gives a negative age and is STALE too.
                    if (maxAgeMillis > 0L  &&  (fileAgeMillis < 0L || fileAgeMillis > maxAgeMillis) ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh playlist is passed to AudioService; a stale one is not.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; a failed check or an IOException falls
     * through to ERROR_SAVING and an error broadcast, while success returns early after SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && (filename != null  &&  !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the field; while the status is SAVING, onDestroy leaves
            // this loader alone so the write is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // The file name must match the one readStatus uses; commit writes synchronously, so a
        // readStatus right after sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    // ^ Reads the status last stored in the shared preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        // With no stored STATUS the result is UNKNOWN; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit LOAD intent for this service class and the given filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio329001_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // <-- A max age of 0 accepts the saved playlist however old it is.
        return loadIntent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set it first; filename and playlist id are
        // added only when non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
