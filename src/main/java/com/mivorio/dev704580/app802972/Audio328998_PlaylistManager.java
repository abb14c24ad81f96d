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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio328998_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * or expander that the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread by a CANCEL request and never reset, so every later request handled
     * by this instance sees itself as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives the service instance; the EXPAND and SAVE actions act on
     * whatever is stored here.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio328998_PlaylistManager() {
        super("Audio328998_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file is not left half-written; only loads
        // and expansions are cancelled on destroy.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Called when service is started.
     *
     * @param intent  The Intent supplied to startService(Intent), as given.  This may
     *                be null if the service is being restarted after its process has gone away, and it had
     *                previously returned anything except START_STICKY_COMPATIBILITY.
     * @param flags   Additional data about this start request.  Currently either
     *                0, START_FLAG_REDELIVERY, or START_FLAG_RETRY.
     * @param startId A unique integer representing this specific request to
     *                start.  Use with stopSelfResult(int).
     * @return The return value indicates what semantics the system should
     *         use for the service's current started state.  It may be one of the constants
     *         associated with the {@link #START_CONTINUATION_MASK} bits.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL has to be handled here rather than in onHandleIntent, because the worker
            // thread handles one intent at a time and would only reach it after the running job
            // ends.
            if (CANCEL_ACTION.equals(action)) {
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

        // Still passed to the superclass, so a CANCEL intent is also queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent; createLoadIntent
                // passes zero, which accepts any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Even a successful load is reported as CANCELLED_LOADING if any cancel flag
                    // was raised while it ran.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        // Only report the result if nothing was cancelled.
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // Reached when the file is missing, stale or was skipped; the
                            // broadcast carries the status that loadPlaylist set.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The static field is read once so that a concurrent setCurrentPlaylist cannot
                // change the source partway through expansion.
                final Playlist original = currentPlaylist;

                if (original != null) {
                    final String playlistId = original.id;
                    // A missing extra yields resource id 0, for which getStringArray throws
                    // Resources.NotFoundException and is not caught here.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources resources = this.getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    original.id,
                                    original.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry the original playlist's settings over.
                                expander.folderPath = original.folderPath;
                                expander.playlistMode = original.playlistMode;
                                expander.sortOrder = original.sortOrder;
                                expander.repeatMode = original.repeatMode;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build so that a cancel arriving during addTracks wins over a
                    // built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The callback gets the expanded playlist; broadcastExpanded then makes it
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);

                        // Broadcast that the playlist has been expanded.
                        broadcastExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING with an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename The name of the file.
     * @param maxAge   The maximum age in milliseconds; zero or less accepts any age.
     * @return The playlist loaded from file, or null if error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so a slow load does not count towards the
                // file's age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check last-modified date against the maximum age.
                    final long age = currentTime - loader.timestamp;

                    // A negative age means a modification time in the future and is treated as
                    // stale. Example: with maxAge 86400000 and a file modified 90000000 ms ago,
                    // the file is stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // The stored playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The stored playlist is still fresh.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Not found is a distinct status with no error broadcast; the caller then sends
                // NOT_LOADED carrying this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save a playlist to a file.
     *
     * @param playlist The playlist to save.
     * @param filename The name of the file.
     */
    private void savePlaylist(final Playlist playlist,
                              final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Remember the playlist status and save it in shared preferences.
     *
     * @param status the playlist status.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preferences are written so that broadcasts sent after this
        // call carry the new status name.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }

        // Create an editor to modify the shared preferences.
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        // commit writes synchronously, so readStatus called from another thread straight after
        // sees the new value.
        editor.commit();
    }

    /**
     * Read the playlist status from the shared preferences.
     *
     * @param contextWrapper a ContextWrapper for getting shared preferences.
     * @return the current playlist status.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES,
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name no longer matches an
                // enum constant.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Check if the playlist is being expanded.
     *
     * @param contextWrapper a ContextWrapper for getting shared preferences.
     * @return true if the playlist is being expanded, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the PlaylistManager is busy.
     *
     * @param contextWrapper a ContextWrapper for getting shared preferences.
     * @return true if the PlaylistManager is busy, false otherwise.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the PlaylistManager is saving or expanding.
     *
     * @param contextWrapper a ContextWrapper for getting shared preferences.
     * @return true if the PlaylistManager is saving or expanding, false otherwise.
     */
    static boolean isWorking(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Create an Intent that loads the given playlist file regardless of its age.
     *
     * @param context  the context used for the Intent.
     * @param filename the name of the playlist file.
     * @return the load Intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio328998_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(final Playlist playlist,
                                 final String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing the playlist before the broadcast lets receivers read it through
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    // Constants
    private static final String PACKAGE = "com.mivorio.dev704580.app802972";
    private static final String PLAYLIST_MANAGER = "PlaylistManager";

    /**
     * The Intent Actions.
     */
    private static final String PLAYLIST_MANAGER_PACKAGE = PACKAGE + "." + "Audio328998" + "." + PLAYLIST_MANAGER;

    private static final String LOAD_ACTION = PLAYLIST_MANAGER_PACKAGE + ".action.LOAD";
    private static final String EXPAND_ACTION = PLAYLIST_MANAGER_PACKAGE + ".action.EXPAND";
    private static final String SAVE_ACTION = PLAYLIST_MANAGER_PACKAGE + ".action.SAVE";
    private static final String CANCEL_ACTION = PLAYLIST_MANAGER_PACKAGE + ".action.CANCEL";

    private static final String LOADED_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST = PLAYLIST_MANAGER_PACKAGE + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = PACKAGE + "." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PACKAGE + "." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE + "." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + "." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + "." + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PACKAGE + "." + "PlaylistManager.extra.STATUS";

    // Preferences
    private static final String PLAYLIST_MANAGER_PREFERENCES = PLAYLIST_MANAGER_PACKAGE;
    private static final String KEY_STATUS = "STATUS";

    /**
     * Returns the prefix for ALL the broadcast action names that this service may use.
     *
     * @return the prefix.
     */
    public static String getActionPrefix() {
        // Must stay equal to the prefix of PLAYLIST_MANAGER_PACKAGE plus a dot, or receivers that
        // filter on it miss broadcasts.
        return "com.mivorio.dev704580.app802972" + "." + "Audio328998" + "." + PLAYLIST_MANAGER + ".";
    }

}
