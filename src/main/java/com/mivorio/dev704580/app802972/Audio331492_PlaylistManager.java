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
 * This IntentService handles asynchronous tasks of
 *  - loading playlist
 *  - building expanded playlist
 *  - saving expanded playlist
 *  - cancelling a loading, building or saving task
 */
public class Audio331492_PlaylistManager extends IntentService {


    // keeps track of currently active playlist, so that we can access
    // it from the activities to open files etc after loading or expanding
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // actions this service can handle
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app802972.Audio331492.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";
    // extras for associated with each action
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // extras passed to activities
    private static final String EXTRA_STATUS =
            "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra.STATUS";
    // broadcasts for notifying listening activities
    private static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    // name of the preferences file where the status is persisted
    private static final String PREFERENCES_NAME = "com.mivorio.dev704580.app802972.Audio331492.PlaylistManager";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // status of the manager, which can be persisted
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // flag for cancelling a thread that may be running
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcaster;

    public Audio331492_PlaylistManager() {
        super("Audio331492_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading resources, except when saving; building resources are always cancelled
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // set cancelled flag, which will be checked in the thread that runs concurrently
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // IntentService runs onHandleIntent on one worker thread and queues intents, so a
            // CANCEL intent would only be handled after the running task. Setting the flag here,
            // on the main thread, lets the running task see it at once.
            cancelled = true;
            // cancel resources if they are still potentially active
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // stopSelf() leads to onDestroy, which cancels the loader and builder again, except
            // that a running save is left to finish.
            stopSelf();
        }

        // The CANCEL intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // loading a playlist from playlist text file
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default (24 hours) applies only when the intent has no max age
                // extra; createLoadIntent always sends 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist loaded = null;
                if (filename == null || "".equals(filename)) {
                    // An empty or missing filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loaded = loadPlaylist(filename, maxAge);
                    // this could have taken some time before load finished, do some sanity checks
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        // broadcast that a playlist record was loaded, so that Activities/Fragments
                        // can process this if needed (listening Receivers)
                        if (loaded != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set currentPlaylist here so that receivers of this
                            // broadcast to use it to set up UI
                            currentPlaylist = loaded;
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcaster.sendBroadcast(broadcast_intent);
                        }
                    } else {
                        // loading failed
                        // broadcast this, so that Activities/Fragments can initiate recovery in their
                        // broadcast receivers
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist set (NOT_FOUND, STALE,
                        // ERROR_LOADING or a loader failure) so receivers can choose how to
                        // recover.
                        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast_intent);
                    }
                }
            // expanding the current playlist into a full playlist, based on the resource IDs
            // for all files and texts of the expanded playlist
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, because currentPlaylist is static and can be replaced by
                // another thread during expansion.
                final Playlist curPlaylist = currentPlaylist;
                if (curPlaylist == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlist_id = curPlaylist.id;
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // don't try to save if filename is empty, no error will be logged
                    final boolean save_after_expanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // check if cancelled already, in which case we can stop right away
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    } else {

                        // get Resources resources
                        if (curPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is kept in a field so onStartCommand and onDestroy
                                // can cancel it from the main thread while build() runs.
                                builder = new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.title);
                                if (builder != null) {
                                    // Resource IDs default to 0 when the extra is missing, and
                                    // getStringArray then throws Resources.NotFoundException,
                                    // which is not caught here.
                                    String[] files = resources.getStringArray(files_res_id);
                                    String[] titles = resources.getStringArray(titles_res_id);
                                    String[] descriptions = resources.getStringArray(descriptions_res_id);
                                    String[] track_types = resources.getStringArray(track_types_res_id);

                                    builder.shuffle = curPlaylist.shuffle;
                                    builder.repeat = curPlaylist.repeat;
                                    // Playback settings are copied from the loaded playlist so the
                                    // expanded playlist behaves the same.
                                    builder.skipIndices = curPlaylist.skipIndices;
                                    builder.startIndex = curPlaylist.startIndex;

                                    Playlist expandedPlaylist = builder.addTracks(files, titles, descriptions, track_types).build();
                                    playlist = expandedPlaylist;
                                }
                            }
                        }
                    }
                    // check if cancelled before and during building
                    if ((builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        // check that I created something
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notifies AudioService with the expanded playlist; currentPlaylist is
                            // only replaced a few lines below.
                            AudioService.onPlaylistExpanded(playlist);
                            // notify that playlist was expanded, so receivers can process it and update UI
                            if (playlist != null) {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // set currentPlaylist here so that receivers of this
                                // broadcast to use it to set up UI
                                currentPlaylist = playlist;
                                broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast_intent);
                            }
                            // if save after expanding and no cancellation, save the expanded playlist
                            if (save_after_expanding == true) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist_id);
                        }
                    }
                }
                // saving current playlist to filename
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                // cancelling a loading, expanding or saving task
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing yet, cancellation done in onStartCommand action handler
            }

        }
    }

    /**
     * Load playlist from filename, verify that age of file is not more than maxAge
     * (no check when maxAge is not positive)
     * Use PlaylistLoader to do the actual work
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long curDate = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // curDate is read before open(), so the age is measured from when the load
                    // started, not from when open() finished.
                    long age = curDate - loader.timestamp;
                    // A maxAge of zero or less turns the age check off. A negative age means the
                    // file's timestamp is in the future, and such a file counts as stale. Example:
                    // with the default of 86400000 ms (24 h), a file written 25 h ago is STALE and
                    // is not read.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        pl = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // onPlaylistLoaded runs before the cancellation check in onHandleIntent,
                        // so AudioService can get a playlist even when the load is later reported
                        // as cancelled.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, unlike other I/O errors, so receivers can
                // tell "no saved playlist" from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Save playlist to filename using PlaylistLoader
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field means a later cancel targets this save, and onDestroy
            // spares it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is also saved to SharedPreferences so activities can query it through
        // readStatus without binding to this service. commit() writes it before the next step
        // runs.
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.LOADING)
                || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus currentStatus = readStatus(context);
        return (currentStatus == PlaylistStatus.SAVING)
                || (currentStatus == PlaylistStatus.EXPANDING);
    }
    static Intent createLoadIntent(final Context context, final String preference_file_playlist) {
        final Intent loadIntent;
        loadIntent = new Intent(ACTION_LOAD, null, context, Audio331492_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, preference_file_playlist);
        // a max age of 0 disables the age check of the playlist file
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status name, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }
}
