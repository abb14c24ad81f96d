/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with cancel requests caught earlier on the main thread in onStartCommand. A LOAD reads a
 * playlist file and rejects it if it is too old. An EXPAND turns the current playlist into a full
 * one built from string-array resources, then can save it. A SAVE writes the current playlist to a
 * file. The current playlist is held in a static field shared by all instances, each status change
 * is written to shared preferences so other components can read it through getStatus, and every
 * outcome is announced as a local broadcast.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread. The current state is kept in shared
 * preferences and the results are reported through local broadcasts.
 */
public class Audio329002_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file that holds the last status under the key "STATUS"; setStatus
     * writes it and getStatus reads it.
     */
    public static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev704580.app802972.Audio329002.PlaylistManager";

    /**
     * Shared prefix for every action and broadcast name below, so receivers must match these
     * constants exactly. The EXTRA_ names use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app802972.Audio329002.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extras are read from request intents and written into result broadcasts; EXTRA_STATUS
     * carries a PlaylistStatus name().
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress. savePlaylist also reuses the loader
     * field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL request, and it stays true for the rest of this instance's life, so any
     * later LOAD or EXPAND handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives a destroyed service instance within the process; LOAD and
     * EXPAND replace it and SAVE reads it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio329002_PlaylistManager() {
        super("Audio329002_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path goes through this
        // manager.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal the various tasks to cancel. If in SAVING state, then just let it complete.
        if (status != PlaylistStatus.SAVING) {
            // During SAVING the loader wraps the playlist being written, so it is left alone to
            // let the write finish.
            if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        // All done.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled here, so it takes effect without waiting behind the queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread before super queues the intent, so flags reach a running
            // loader or expander at once. The CANCEL intent is still queued and then ignored by
            // onHandleIntent.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            //
            // LOAD action: loads a saved playlist from the given file.
            //
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day (24 × 60 × 60 × 1000 = 86,400,000 ms); a value of 0 or
                // less turns the age check off.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Blocks the worker thread until the file is read; on return the status has been
                // set to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING if the
                // loader did not finish.
                Playlist playlist = this.loadPlaylist(filename, maxAgeInMillisecs);

                // Checked after loading because onStartCommand can cancel at any time during it; a
                // cancelled load is reported as an error even if a playlist was produced.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so a failed or stale
                        // load keeps the previous one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers can use this status to tell a STALE file from NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            //
            // EXPAND action: builds the full current playlist from the string-array resources named in the
            // extras (files, titles, descriptions and track types) and optionally saves it afterwards.
            //
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpandedPlaylist = getCurrentPlaylist();

                if (unexpandedPlaylist == null) {
                    // Problem: no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept separately so error broadcasts after expanding still name the playlist that
                // was asked for.
                final String unexpandedPlaylistId = unexpandedPlaylist.id;
                Playlist expandedPlaylist = null;

                // All four ids default to 0 when missing, which is not a valid resource id, so
                // getStringArray would throw.
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int tracktypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file name is null, which passes this check; savePlaylist then reports
                // ERROR_SAVING for it.
                final boolean shouldSaveAfterExpanding = !"".equals(filenameToSaveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);

                // Only the flag from a CANCEL request can be set at this point, since the expander
                // for this request does not exist yet.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else {
                    // getStringArray throws NotFoundException if a resource is missing.
                    final Resources res = this.getResources();
                    if (res != null) {
                        // Create playlist builder
                        expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null) {
                            // Load files resources
                            final String[] files = res.getStringArray(files_res_id);
                            final String[] titles = res.getStringArray(titles_res_id);
                            final String[] descriptions = res.getStringArray(descriptions_res_id);
                            final String[] tracktypes = res.getStringArray(tracktypes_res_id);
                            // Expand
                            expander.description = unexpandedPlaylist.description;
                            expander.imageUrl = unexpandedPlaylist.imageUrl;
                            expander.author = unexpandedPlaylist.author;
                            expander.link = unexpandedPlaylist.link;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
                        }
                    }
                }

                // Catches a cancel that arrived while tracks were being added, before the result
                // is published anywhere.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // AudioService is told before listeners and before the shared playlist is
                    // replaced.
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives the playlist as it is after expanding.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    // Problem!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
                // Notify listeners.
                if (expandedPlaylist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist becomes the expanded one before the broadcast goes out,
                    // so receivers that call getCurrentPlaylist see the new tracks.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // If requested, we will save the expanded playlist to storage.
                if (shouldSaveAfterExpanding) {
                    // Runs after the EXPANDED broadcast, so status moves on to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    this.savePlaylist(expandedPlaylist, filenameToSaveAs);
                }
            }
            //
            // SAVE action: saves the current playlist under the given file name.
            //
            else if (ACTION_SAVE.equals(action)) {
                // No cancelled checks for saving, since that is non-interruptable (to be sure non-corrupted
                // writes are done).
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at this moment; if none has been loaded or
                // expanded, savePlaylist reports ERROR_SAVING.
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when it loaded fully and is fresh enough; in every other case it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filenameToLoad, long maxAgeInMillisecs) {

        Playlist playlist = null;
        // Load the playlist
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // Taken before loading so that the read time does not count toward the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filenameToLoad);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long fileAge = now - loader.timestamp;
                    // Example: with a one-day limit and a file written 90,000,000 ms ago, fileAge
                    // > 86,400,000, so the file is STALE and null is returned. A negative age,
                    // meaning a timestamp in the future, is also treated as stale.
                    if ((maxAgeInMillisecs > 0) && (fileAge < 0 || fileAge > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent checks for cancellation, so AudioService
                        // can receive a playlist whose load is later reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes a playlist and reports SAVED or ERROR_SAVING; a null playlist or a null or empty name
     * fails before any write is made.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // No cancelled checks for saving, since that is non-interruptable (to be sure non-corrupted writes are done)
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Setting status to SAVING first means onDestroy will not cancel this loader while it
            // writes.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Notify listeners
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes to both the field and preferences, so broadcastError must be called
     * after setStatus to report the new value.
     */
    private void setStatus(PlaylistStatus statusToSet) {
        status = statusToSet;
        saveStatus("STATUS", statusToSet);
    }

    private void saveStatus(String field, PlaylistStatus status) {
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so the status is on disk
        // before the next step runs.
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(field, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has ever been saved; the stored string is an enum name, which
     * valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, 0);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age to 0, which turns off the staleness check, so the file is accepted no matter
     * how old it is.
     */
    static Intent createLoadIntent(Context contextWrapper, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, contextWrapper,
            Audio329002_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Announce a saved playlist by its file name
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Both filename and playlistId are optional and are omitted when null; the status extra is
     * always included.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
