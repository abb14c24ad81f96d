package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a playlist in the background.
 */
public class Audio331237_PlaylistManager extends IntentService {

    //region Fields

    private static final String PACKAGE_NAME = "com.mivorio.dev704580.app802972.";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "Audio331237.PlaylistManager.";
    /**
     * Built from ACTION_PREFIX without its trailing dot, so the preferences file is named
     * "...Audio331237.PlaylistManager" rather than "...PlaylistManager.".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so the playlist outlives each service instance; it is the only copy that EXPAND and
     * SAVE read.
     */
    private static Playlist loadedPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    //endregion

    //region Constructors

    public Audio331237_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio331237_PlaylistManager");
    }

    //endregion

    //region Static Methods

    /**
     * Sets the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Gets the status stored in shared preferences.
     *
     * @param context A context wrapper used to read the shared preferences.
     * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in preferences so other components can read it without binding to the
        // service. It keeps the last value set, even after the service stops.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text does not match a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets a value indicating whether the playlist manager is expanding the playlist.
     *
     * @param context A context wrapper used to read the stored status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets a value indicating whether the playlist manager is loading or expanding the playlist.
     *
     * @param context A context wrapper used to read the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets a value indicating whether the playlist manager is saving or expanding the playlist.
     *
     * @param context A context wrapper used to read the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an {@link Intent} to load the playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio331237_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 means no age limit, so a load from this intent accepts the file however
        // old it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    //endregion

    //region Lifecycle Methods

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding if it is still in progress
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() == true || loader.isRunning() == true)) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() == true || expander.isRunning() == true)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here, on the main thread. Queued for onHandleIntent, it would wait
            // behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }

        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion

    //region Overridden Methods

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;
                // LOADING is stored before any work, so getStatus reports it while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                // Get the file name and max age
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Load the playlist
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                } else {
                    // Invalid file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Check cancellation
                if (cancelled == true || (loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Broadcast the playlist or notify of an error
                if (playlist != null) {
                    if (playlist != null) {
                        // Notify of success
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Keep the loaded playlist for static access
                        loadedPlaylist = playlist;

                        i.putExtra(EXTRA_FILENAME, fileName);
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    return;
                } else {
                    // Broadcast the failure with the current status
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist set: NOT_FOUND, STALE or ERROR_LOADING.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(i);
                    return;
                }
            }

            // EXPAND
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist
                final Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = playlist.id;

                // Get the resource identifiers
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the file name
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Get the value indicating whether the playlist should be saved to a file after expanding
                final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true ? true : false);

                // Cancelled?
                Playlist expandedPlaylist = null;
                if (cancelled == true) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                // Expand the playlist
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypesNames = resources.getStringArray(trackTypesResID);
                            expander.folder = playlist.folder;
                            expander.catalogUrl = playlist.path;
                            expander.appUrl = playlist.author;
                            expander.extra = playlist.extra;
                            // The four arrays are handed over together, one entry per track.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypesNames).build();
                        }
                    }
                }

                // The expander may have been cancelled while building
                if (expander != null && expander.isCancelled() == true) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if (expandedPlaylist != null) {
                    // Set the status
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast that the playlist has been expanded
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the loaded playlist
                        loadedPlaylist = expandedPlaylist;

                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Save it?
                    if (saveAfterExpanding == true) {
                        // savePlaylist moves the status through SAVING to SAVED or ERROR_SAVING,
                        // so EXPANDED does not remain the stored status.
                        savePlaylist(expandedPlaylist, fileName);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
            }

            // SAVE
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Get the playlist
                Playlist playlist = loadedPlaylist;

                // Save the playlist
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            }

            // CANCEL
            else if (ACTION_CANCEL.equals(action)) {
                // Intent handled by onStartCommand
            }
        }
    }

    //endregion

    //region Private Methods

    /**
     * Loads a playlist from a file, unless the file is older than the maximum age.
     *
     * @param fileName             The file path/name of the playlist.
     * @param maxAgeMilliseconds   The maximum age of the playlist file, or 0 or less for no limit.
     * @return                     The loaded {@link Playlist}, or {@code null} if it wasn't loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Start the loading
            try {
                // Get the current time
                long now = System.currentTimeMillis();

                // Use a loader to build the playlist
                loader.load(this, fileName);

                // If the file was successfully loaded, check the file's age
                if (loader.isCancelled() == false && loader.isFailed() == false) {
                    // A last-modified time in the future gives a negative age. Such a file is
                    // treated as stale unless there is no limit. Example: now 1,000,000,
                    // lastModified 400,000, giving age 600,000, which is accepted under a max age
                    // of 86,400,000.
                    long fileAge = now - loader.timestamp;
                    // Don't load the file if it's older than the maximum age
                    if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
                        // Build the final playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e1) {
                // This catch must come before IOException because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the specified playlist to a file.
     *
     * @param playlist  The playlist to save.
     * @param fileName  The file name where the playlist will be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean result = false;

        // A do-while(false) block lets break skip to the result reporting below.
        do {
            // Check values
            if (playlist == null || fileName == null || "".equals(fileName)) {
                break;
            }

            // Set the status
            setStatus(PlaylistStatus.SAVING);

            // Create the loader
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            // Save the file
            try {
                loader.save(this, fileName);
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } while (false);

        if (result == true) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the internal status variable and stores its value in shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    /**
     * Stores the specified status value in shared preferences.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read before any broadcast
                // that follows is sent.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts that the playlist was successfully saved.
     */
    private void broadcastPlaylistSaved(String fileName) {
        // Notify of success
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcasts that an error has occurred.
     */
    private void broadcastError(String fileName, String playlistID) {
        // Notify of error
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers find the reason for the error in the status.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(i);
    }

    //endregion

    //region Properties

    /**
     * Gets the action name prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    //endregion

}
