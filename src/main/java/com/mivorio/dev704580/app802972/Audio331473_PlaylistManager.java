/*
 * Loads, expands and saves a playlist on the service's worker thread, one queued intent at a time,
 * and keeps the result in a static field that stays set after the service stops. Each step records
 * a PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll progress through the static helpers, and each outcome is reported by a local broadcast.
 * CANCEL is acted on in onStartCommand on the main thread, so it can flag the running loader or
 * builder while onHandleIntent is still busy. onHandleIntent checks those flags after each long
 * step. EXPAND builds on whatever playlist a prior LOAD or EXPAND left loaded.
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

public class Audio331473_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND set it on success, and EXPAND
     * and SAVE read it.
     */
    private static Playlist loadedPlaylist;


    private LocalBroadcastManager broadcastManager;


    /**
     * Key in the private preferences file under which the name of the latest status is stored.
     */
    private static final String PREF_KEY_STATUS = "STATUS";


    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by every load and save, so a CANCEL from the main thread reaches whichever loader
     * is current.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder from the latest EXPAND. LOAD also checks it for cancellation.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by CANCEL and never cleared in this instance, so any LOAD or EXPAND this instance
     * handles afterwards reports itself as cancelled.
     */
    private volatile boolean cancelled;


    /**
     * Every action and broadcast string used below begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.";
    }

    public Audio331473_PlaylistManager() {
        super("Audio331473_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running while the status is SAVING is left alone, so a save in progress is not
        // marked cancelled. The loader is stopped by setting its state directly, while the builder
        // is stopped through cancel().
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent, because queued intents run one after
            // another and CANCEL would otherwise only arrive after the work it is meant to stop.
            if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.action.CANCEL".equals(action)) {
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
        // The superclass queues every intent, CANCEL included, and onHandleIntent then ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME");
                // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
                // createLoadIntent passes 0 instead, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                Playlist playlist = null;

                // A null or empty filename fails at once with ERROR_LOADING and never creates a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns. A builder left cancelled by an earlier
                    // EXPAND also makes this load count as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // When the playlist is null, the broadcast's status gives the reason: STALE,
                // NOT_FOUND or ERROR_LOADING, or still LOADING if the loader reported failure.
                if (playlist != null) {

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before broadcasting, so receivers that call getLoadedPlaylist see the
                    // new playlist.
                    Audio331473_PlaylistManager.setLoadedPlaylist(playlist);
                    broadcast.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(broadcast);
                } else {

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }

            if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist basePlaylist = getLoadedPlaylist();
                String loadedPlaylistId = null;
                Playlist playlist = null;

                // Without a loaded playlist, the code skips to ERROR_EXPANDING, and the error
                // broadcast carries no playlist id.
                if (basePlaylist != null) {
                    loadedPlaylistId = basePlaylist.id;

                    final Resources resources = getResources();
                    // All four array ids are needed. A missing extra leaves 0, which is not a
                    // valid resource id, and getStringArray would then throw.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag to be true and the filename to be non-empty. A null
                    // filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                                                        && intent.getBooleanExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;

                    } else if (basePlaylist != null && resources != null) {

                        // The builder starts from the base playlist's id and idCounter, and below
                        // it takes the base playlist's remote flag, hostname, id suffix and
                        // prefix, so the expanded playlist carries these over.
                        expander = new Playlist.PlaylistBuilder(
                                basePlaylist.id,
                                basePlaylist.idCounter);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.itemsAreRemote = basePlaylist.itemsAreRemote;
                            expander.remoteHostname = basePlaylist.remoteHostname;
                            expander.playlistIdSuffix = basePlaylist.playlistIdSuffix;
                            expander.prefix = basePlaylist.prefix;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A CANCEL on the main thread may have stopped the builder during build(),
                    // whatever build() returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylistId);
                        return;
                    }

                    if (playlist != null) {

                        // Set before any save. A save then moves the status on to SAVING, and then
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist, before it replaces the base one as
                        // the loaded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {

                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            Audio331473_PlaylistManager.setLoadedPlaylist(playlist);
                            broadcast.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylistId);
                    }


                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, loadedPlaylistId);
                }

                return;
            }

            if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.action.SAVE".equals(action)) {

                // Saves the currently loaded playlist. A null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = Audio331473_PlaylistManager.getLoadedPlaylist();
                final String filename = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);

                return;
            }

            if ("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand()
                return;
            }
        }
    }

    /**
     * Stores the new loader in the field before loading, so CANCEL can reach it. Returns null when
     * the file is stale, missing or unreadable, or when the loader is cancelled or fails.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before the load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed loader skips this block, leaving the status at LOADING and
                // the playlist null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with a maximum age of 86400000 and a timestamp 90000000 ms before
                    // now, the age exceeds the maximum, the status becomes STALE and null is
                    // returned. A timestamp later than now gives a negative age and is also STALE.
                    long age = now - loader.timestamp;

                    // a max age of zero or less accepts a playlist of any age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Runs before the caller's cancellation check and before this playlist
                        // becomes the loaded one.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in the field. While the status is SAVING, onDestroy
     * leaves that loader running. Success sends SAVED and the saved broadcast; every other path
     * falls through to ERROR_SAVING and the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Both copies are written together. commit() writes synchronously, so the preferences hold the
     * new status before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusToPrefs(PREF_KEY_STATUS, newStatus);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatusFromPrefs(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatusFromPrefs(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatusFromPrefs(context);
        // EXPANDING counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatusFromPrefs(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent startIntent = new Intent(context, Audio331473_PlaylistManager.class);
        startIntent.setAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.action.LOAD");
        startIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", playlistFilename);
        startIntent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return startIntent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status name is always included. LOAD and save failures pass the filename, and
     * EXPAND failures pass the playlist id; a null value is left out.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev704580.app802972.Audio331473.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }




}
