/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest playlist in a static field shared across instances. Each step's status is
 * kept in memory and mirrored into a private SharedPreferences file, so static helpers can read it
 * from any ContextWrapper. Results go out as local broadcasts that carry that status. Cancel
 * requests are handled in onStartCommand on the calling thread, which sets flags the worker checks
 * after its steps. EXPAND and SAVE work on currentPlaylist, so it must first be set by
 * setCurrentPlaylist or by a successful load or expansion.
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

public class Audio331451_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built on this prefix and getActionPrefix returns it, so receivers can
     * match them. Extras use the shorter EXTRA_PREFIX instead.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app802972.Audio331451.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app802972.PlaylistManager.";

    // Name of the preferences that hold the last status
    private static final String PREFS_NAME = "com.mivorio.dev704580.app802972.Audio331451.PlaylistManager";

    // Preference key of the last status
    private static final String PREF_STATUS = "STATUS";

    // This action is for LOADING a playlist. Playlist file is under extra name
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";

    /**
     * Saves currentPlaylist, not a playlist carried in the intent, to the file named by
     * EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";

    // This action is for EXPANDING a playlist. Expanded playlist is implied. Resource ids of the new tracks are part of the Intent
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";

    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
     * request is still running.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    // Playlist file. Value is a filename as a String
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";

    // Boolean. True for Save after expansion, or false for Don't Save after expansion. Default = false.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";

    // Max age of playlist. Older than this is stale
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

    // Resource ID for files string array
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";

    // Resource ID for titles string array
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";

    // Resource ID for descriptions string array
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";

    // Resource ID for track_types string array
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

    // Identifier of playlist
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";

    // Name of the current status
    private static final String STATUS = EXTRA_PREFIX+"extra.STATUS";

    /**
     * Sent with EXTRA_FILENAME and EXTRA_PLAYLIST_ID after a fresh load has replaced
     * currentPlaylist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";

    /**
     * Carries the status name under STATUS, so receivers can tell STALE, NOT_FOUND or
     * ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

    // Static current playlist
    private static Playlist currentPlaylist;

    /**
     * Reused for saving as well as loading, since savePlaylist replaces it with a loader that
     * wraps the playlist to write.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status. The broadcast helpers read it, so setStatus must run
     * before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio331451_PlaylistManager() {
        super("Audio331451_PlaylistManager");
    }

    /**
     * Lets other components install a playlist for a later EXPAND or SAVE. The value is static, so
     * every instance of the service sees it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, because every send helper dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On shutdown we cancel the loader, unless we're saving, and the expander
        if (status != PlaylistStatus.SAVING && loader != null) {
            // The loader is left alone while status is SAVING, because the loader field then holds
            // the save in progress.
            if (loader.isPending() || loader.isRunning()) {
                // The loader has no cancel method here, so it is cancelled by setting its state
                // field directly.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Reset state first, then stop the service. The intent still goes to super and is
            // queued, but onHandleIntent has no branch for it, so it does nothing there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        String source;
        long maxAge;
        boolean saveAfterExpanding;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String playlistFile;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                source = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sends 0, which turns off the staleness check.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day
                // setStatus comes before the broadcast because sendErrorBroadcast reports the
                // current status field.
                if (source == null || "".equals(source)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(source, null);
                    return;
                }
                playlist = loadPlaylist(source, maxAge);
                // A cancel from onStartCommand may arrive while loadPlaylist runs, so the flags
                // are checked only after it returns and any playlist is dropped.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(source, null);
                }
                else {
                    if (playlist != null) {
                        // Notify manager/activity that new playlist is loaded
                        sendLoadedBroadcast(playlist, source);
                    }
                    else {
                        // Error. Notify manager/activity of error
                        sendNotLoadedBroadcast(source);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Nothing to expand without a current playlist
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // Kept for the error broadcasts below, which report the playlist that was being
                // expanded.
                String id = currentPlaylist.id;
                // We get all the arguments first
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still reads the flag. savePlaylist later rejects the null
                // destination and reports ERROR_SAVING.
                if (!"".equals(playlistFile)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                else {
                    saveAfterExpanding = false;
                }

                // Checked before the resources are read, so a cancel that arrived earlier skips
                // the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                }
                else {
                    if (currentPlaylist != null) { // Can't expand if the PlaylistManager is missing an initial playlist
                        Resources rs = getResources();
                        if (rs != null) {
                            // The builder keeps the current id and folder, so the expanded
                            // playlist replaces the current one under the same id.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
                            if (expander != null) {
                                String[] files = rs.getStringArray(filesResId);
                                String[] titles = rs.getStringArray(titlesResId);
                                String[] descriptions = rs.getStringArray(descriptionsResId);
                                String[] track_types = rs.getStringArray(trackTypesResId);
                                // Start from the tracks of the current playlist
                                expander.files = currentPlaylist.files;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.titles = currentPlaylist.titles;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                // These are the new files, descriptions, titles and track_types
                                playlist = expander.addTracks(files, titles, descriptions, track_types)
                                                    .build();
                            }
                        }
                    }
                    else {
                        playlist = null; // Can't expand null playlist!
                    }
                }

                // expander.cancel() from onStartCommand or onDestroy can end the build early, so
                // cancellation wins over a non-null result.
                if (expander != null && expander.isCancelled()) {
                    // If user cancelled, we abort
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, id);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This runs before sendExpandedBroadcast, which is what replaces
                    // currentPlaylist, so AudioService is given the newly built playlist
                    // directly.
                    AudioService.onPlaylistExpanded(playlist);

                    // Notify manager/activity that playlist is expanded
                    sendExpandedBroadcast(playlist);
                    // Saving comes after the expanded broadcast, so listeners hear of the
                    // expansion before SAVING and SAVED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, playlistFile);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Error. Notify manager/activity of error
                    sendErrorBroadcast(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlistFile = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, playlistFile);
            }
        }
    }

    private Playlist loadPlaylist(String source, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, source);
                // A cancelled or failed load without an exception leaves playlist null and the
                // status still LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Staleness applies only when maxAge is positive. With maxAge 86400000 and a
                    // timestamp 25 hours old, age is 90000000, which is above the limit, so the
                    // result is STALE and null is returned. A negative age, meaning a timestamp in
                    // the future, also counts as stale.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before sendLoadedBroadcast makes the playlist
                        // current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String destination) {
        // A null or empty destination or a null playlist skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && destination != null && !"".equals(destination)) {
            // Set again for the expand-then-save path, so onDestroy does not cancel the loader
            // during the write.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, destination);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(destination);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid input and for an IOException from save, but not after a successful
        // save, which returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(destination, null);
    }

    /**
     * Keeps the in-memory field and the stored copy in step, so both the broadcasts and getStatus
     * see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is readable through getStatus as
                // soon as this returns.
                editor.commit();
            }
        }
    }

    // ContextWrapper to support this being used by broadcast receiver
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences p = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (p != null) {
            if (p.contains(PREF_STATUS)) {
                // The stored string is always an enum name written by saveStatus, so valueOf can
                // map it back.
                status = PlaylistStatus.valueOf(p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the stored status rather than the instance field, so callers outside the service need
     * no reference to it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio331451_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        // Notify manager/activity that playlist is saved
        broadcastManager.sendBroadcast(intent);
    }

    private void sendLoadedBroadcast(Playlist playlist, String source) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Notify manager/activity that new playlist is loaded
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, source);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String source) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status loadPlaylist left, such as STALE or NOT_FOUND, or LOADING when the
        // loader failed without an exception.
        intent.putExtra(STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, source);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Notify manager/activity that playlist is expanded
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendErrorBroadcast(String source, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Filename and id are added only when given, so receivers must treat both extras as
        // optional.
        intent.putExtra(STATUS, status.name());
        if (source != null) {
            intent.putExtra(EXTRA_FILENAME, source);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

}
