/*
 * Runs playlist jobs on an IntentService's worker thread. LOAD reads a playlist file and rejects
 * it when it is older than a maximum age. EXPAND builds a new playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. CANCEL is handled
 * in onStartCommand on the main thread, before the queue reaches it: it sets the volatile
 * cancelled flag and cancels whichever loader or builder the worker holds, and the worker checks
 * these after its steps. Each status change is stored in SharedPreferences so other components can
 * query it through readStatus and the is... helpers, and LOAD, EXPAND and SAVE report their
 * results by local broadcasts, with the static currentPlaylist as the playlist EXPAND and SAVE
 * work on.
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

public class Audio330647_PlaylistManager extends IntentService {
    
    /**
     * Latest status set by setStatus; volatile because the worker writes it while onDestroy on the
     * main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance and is shared with other classes through the
     * accessors; LOAD and EXPAND overwrite it on success, EXPAND and SAVE read it as input.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the latest load or save so a cancel from the main thread can reach it;
     * savePlaylist replaces it with a loader wrapping the playlist to write.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Builder of the latest expansion, kept so CANCEL and onDestroy can cancel it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Audio330647_PlaylistManager() {
        super("Audio330647_PlaylistManager");
    }
    
    static void setCurrentPlaylist(Playlist currentPl) {
        currentPlaylist = currentPl;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any job runs, since every broadcast sent by this service goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING, in which
        // case the loader, which then holds a save, is left alone.
        if (status != PlaylistStatus.SAVING && fileStore != null 
        && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect while
        // an earlier job is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        
        // The CANCEL intent is still passed on and queued; onHandleIntent then returns without
        // doing anything for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // Defaults to 86400000 ms, one day, when the sender gives no age; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeInMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist pl = null;
                // A missing or empty name fails at once with ERROR_LOADING and an error broadcast
                // carrying that name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                pl = loadPlaylist(filename, maxAgeInMilliSecs);
                // Cancellation is checked after the load returns and overrides its result, so even
                // a loaded playlist is dropped, although loadPlaylist may already have handed it
                // to AudioService.
                if (cancelled || (fileStore != null && fileStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result carries the status loadPlaylist left, STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING after a failed load, and is reported as
                // PLAYLIST_NOT_LOADED rather than through broadcastError.
                if (pl == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev704580.app802972.Audio330647."
                        + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, 
                        status.name());
                    localIntent.putExtra(EXTRA_FILENAME, 
                        filename);
                    broadcastManager.sendBroadcast(localIntent);
                    return;
                }
                if (pl != null) {
                    // Broadcast playlist loaded
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev704580.app802972.Audio330647."
                        + "PlaylistManager.broadcast.PLAYLIST_LOADED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast goes out, so a receiver
                    // calling getCurrentPlaylist gets the new playlist.
                    currentPlaylist = pl;
                    localIntent.putExtra(EXTRA_FILENAME, 
                        filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, 
                        pl.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one object even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist embeddedPl = currentPlaylist;
                String playlistId = null;
                int imageUrlsResId = 0;
                int titleStringsResId = 0;
                int descrStringsResId = 0;
                int trackTypeStringsResId = 0;
                boolean saveAfterwards = false;
                String filename = "";
                Playlist pl = null;
                // With no current playlist nothing is built, pl stays null and the job ends with
                // ERROR_EXPANDING and a null playlist id.
                if (embeddedPl != null) {
                    playlistId = embeddedPl.id;
                    imageUrlsResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    titleStringsResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    descrStringsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeStringsResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(
                            EXTRA_FILENAME);
                    // Needs a non-empty filename and the flag; a missing filename still passes the
                    // first test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterwards = !"".equals(filename)
                            && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, 
                                false);
                    // Only a cancel that arrived before building is caught here; one that arrives
                    // during building is seen through the builder's state below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (embeddedPl != null) {
                            final Resources r = getResources();
                            if (r != null) {
                                playlistExpander = new Playlist.PlaylistBuilder(
                                    embeddedPl.id, embeddedPl.title);
                                if (playlistExpander != null) {
                                    String[] imageUrls = r.getStringArray(
                                            imageUrlsResId);
                                    String[] titleStrings = r.getStringArray(
                                            titleStringsResId);
                                    String[] descrStrings = r.getStringArray(
                                            descrStringsResId);
                                    String[] trackTypeStrings = r.getStringArray(
                                            trackTypeStringsResId);
                                    // Link, image URLs and file name are copied from the source so
                                    // the built playlist keeps them alongside the new tracks.
                                    playlistExpander.link =
                                            embeddedPl.link;
                                    playlistExpander.sourcePlaylistImageUrl =
                                            embeddedPl.sourcePlaylistImageUrl;
                                    playlistExpander.fileName =
                                            embeddedPl.fileName;
                                    playlistExpander.imageUrl =
                                            embeddedPl.imageUrl;
                                    pl = playlistExpander
                                        .addTracks(
                                                imageUrls, titleStrings, 
                                                descrStrings, trackTypeStrings)
                                        .build();
                                }
                            }
                        }
                    }
                }
                if (embeddedPl != null && playlistExpander != null 
                    && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (pl != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told with the expanded playlist, which becomes current only
                    // below.
                    AudioService.onPlaylistExpanded(pl);
                    
                    if (pl != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev704580.app802972.Audio330647."
                            + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = pl;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, 
                            pl.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                    // Saving runs after the broadcast, so receivers learn of the expansion before
                    // the status moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterwards) {
                        savePlaylist(pl, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist embeddedPl = currentPlaylist;
                // Writes whatever currentPlaylist holds at this moment; a null playlist or name
                // ends in ERROR_SAVING.
                savePlaylist(embeddedPl,
                        intent.getStringExtra(
                                EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Already done in onStartCommand()
                return;
            }
        }
    }
    
    /**
     * Fetches a Playlist from a file.
     * @param filename the name of file to fetch
     * @return the fetched Playlist or null if no playlist could be fetched
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist embeddedPl = null;
        // Stored in the field before loading so a CANCEL on the main thread can mark it while load
        // runs.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                // Taken before load, so the age is measured from the moment loading began.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled or failed load leaves embeddedPl null without setting a status here.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    // Example: with a max age of 86400000 and a timestamp 90000000 ms before now,
                    // the age is over the limit and the file is STALE; a timestamp after now gives
                    // a negative age, also STALE; a max age of 0 or less skips the check.
                    long age = now - fileStore.timestamp;
                    if (maxAgeInMilliSecs > 0 
                        && (age < 0 || age > maxAgeInMilliSecs)) {
                        // Not fresh, so reject it
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        embeddedPl = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the caller's cancellation check and
                        // broadcast.
                        AudioService.onPlaylistLoaded(embeddedPl);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return embeddedPl;
    }
    
    /**
     * Saves and broadcasts a playlist.
     * @param pl playlist to save
     * @param filename the filename to save
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        // A null playlist, or a null or empty name, is rejected before any loader is made, with
        // the name, possibly null, in the error broadcast.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The shared fileStore now holds this save, so a CANCEL can mark it, while onDestroy skips
        // it as long as the status is SAVING.
        fileStore = new Playlist.PlaylistLoader(pl);
        if (fileStore == null) {
            // This should never be called
            return;
        }
        try {
            fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Each change is written under the key STATUS so readStatus in any component sees the
        // latest state.
        persistStatus("STATUS", status);
    }
    
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFS_NAME, 
            Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor prefEditor = sharedPref.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                prefEditor.commit();
            }
        }
    }
    
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctx.getSharedPreferences(
                SHARED_PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (sharedPref != null 
                && sharedPref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no constant.
            persistedStatus = PlaylistStatus.valueOf(
                    sharedPref.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return persistedStatus;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they work from components that
     * hold no reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING 
            || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING 
            || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(final Context ctx, 
            final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, 
            Audio330647_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, 
    		filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 
    		0L);
        return intent;
    }

    private void broadcastSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev704580.app802972.Audio330647."
            + "PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(final String filename, 
            final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev704580.app802972.Audio330647."
            + "PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always attached, but filename and playlist id only when given, so
        // receivers must treat those as optional.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
    
    private final static String SHARED_PREFS_NAME = "com.mivorio.dev704580.app802972."
		+ "Audio330647.PlaylistManager";
    private final static String PKG_NAME = "com.mivorio.dev704580.app802972";
    private final static String PKG_PREFIX = PKG_NAME + ".Audio330647.";
    private final static String ACTION_PREFIX = PKG_PREFIX + "PlaylistManager.";
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private final static String ACTION_CANCEL = ACTION_PREFIX 
        + "action.CANCEL";
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Extra keys are built from PKG_NAME plus a PlaylistManager segment, not from PKG_PREFIX, so
     * they do not share the action prefix.
     */
    private final static String EXTRA_PREFIX = PKG_NAME + ".PlaylistManager.extra.";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
        + "MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
        + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
        + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
        + "SAVE_AFTER_EXPANDING";

}
