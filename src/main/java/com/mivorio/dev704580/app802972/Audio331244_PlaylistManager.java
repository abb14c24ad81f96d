/*
 * Background worker that loads, expands and saves one playlist at a time and reports each outcome
 * through in-process local broadcasts. LOAD, EXPAND and SAVE intents wait in the IntentService
 * queue and run one after another in onHandleIntent on a worker thread. CANCEL is acted on at once
 * in onStartCommand on the main thread: it sets a flag, cancels the active loader and builder, and
 * stops the service. A static current playlist carries data between requests: a successful load
 * stores it, expand reads it as the source and replaces it with the result, and save writes
 * whatever it holds, so a load must come before an expand or a save. Each setStatus call also
 * writes the status to shared preferences, so other components can poll it through readStatus,
 * isBusy and isWorking.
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

public class Audio331244_PlaylistManager extends IntentService
{
    /**
     * Also used as the shared preferences file name in saveStatus and readStatus, so changing it
     * makes readStatus look in a different file.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app802972.Audio331244.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app802972.PlaylistManager";

    public static String getActionPrefix()
    {
        // Every ACTION_ constant below begins with this string followed by a dot.
        return ACTION_PREFIX + ".";
    }

    /**
     * Requests this service accepts; CANCEL is handled in onStartCommand, the others in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    /**
     * Outcomes sent through LocalBroadcastManager; NOT_LOADED and ERROR also carry EXTRA_STATUS
     * with the status name at the time of sending.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // PreferencesKeys
    protected static final String PK_STATUS = "STATUS";

    // Placeholder for current Playlist
    private static Playlist currentPlaylist;

    /**
     * Static, so the playlist outlives a single service instance; LOAD and EXPAND set it, EXPAND
     * and SAVE read it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    // Support classes
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile like loader, because onStartCommand and onDestroy cancel it from the main thread
     * while the worker uses it.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcasts;
    /**
     * Set on the main thread by a CANCEL request and checked by the worker after a load and before
     * an expand.
     */
    private volatile boolean cancelled;

    public Audio331244_PlaylistManager()
    {
        super("Audio331244_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must exist before any broadcast; onCreate runs before the first onHandleIntent call.
        broadcasts = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader is left alone while saving, so a file write in progress is not marked
        // cancelled; the builder is cancelled in every state.
        if (status != PlaylistStatus.SAVING)
        {
            // Ensure loader is cancelled
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Ensure builder is cancelled
        if (builder != null && (builder.isPending() || builder.isRunning()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // CANCEL is handled here because onStartCommand runs as soon as the intent arrives,
            // while queued intents wait until the running one finishes.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // Ensure loader is cancelled
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null)
                {
                    // Ensure builder is cancelled
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super, so it is also queued and later reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent broadcast;

        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                Playlist result;

                // A null or empty filename skips loading and sends an ERROR broadcast with status
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    result = loadPlaylist(filename, maxAgeMillisecs);

                    // With cancellation in mind, don't talk to UI if cancelled
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                            (builder == null || !builder.isCancelled()))
                    {
                        // Successful load
                        if (result != null)
                        {
                            // Broadcast success
                            if (result != null)
                            {
                                broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                Audio331244_PlaylistManager.setCurrentPlaylist(result);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcasts.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            // Something went wrong
                            broadcast = new Intent();
                            // A null result carries the reason that loadPlaylist set, for example
                            // STALE or NOT_FOUND, in EXTRA_STATUS.
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcasts.sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // We were interrupted
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
                else
                {
                    // Filename not specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist;
                final String sourcePlaylistId;
                // All four ids must name string array resources, since getStringArray throws
                // Resources.NotFoundException for an unknown id such as the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a null filename passes this check, but
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist result = null;

                // Need to retrieve source playlist from static 'global'
                playlist = Audio331244_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    sourcePlaylistId = playlist.id;

                    // The flag is only checked before building; a cancel during the build shows up
                    // through builder.isCancelled below.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // Create a new Builder
                            this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (this.builder != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] tracksTypes = resources.getStringArray(trackTypesResId);
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                this.builder.author = playlist.author;
                                this.builder.category = playlist.category;
                                result = builder.addTracks(files, titles, descriptions, tracksTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled builder counts as
                    // cancelled even if build returned a playlist.
                    if (this.builder != null && this.builder.isCancelled())
                    {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    }
                    else if (result != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Hand the expanded playlist to AudioService
                        AudioService.onPlaylistExpanded(result);

                        // Broadcast success
                        if (result != null)
                        {
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded result replaces the source as the current playlist, so
                            // a later SAVE writes the expanded version.
                            Audio331244_PlaylistManager.setCurrentPlaylist(result);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcasts.sendBroadcast(broadcast);
                        }

                        // Do we want to save file afterwards?
                        if (saveAfterExpanding)
                        {
                            // Do save
                            this.savePlaylist(result, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, sourcePlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set before writing, so onDestroy does not cancel the loader during the
                // save.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio331244_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist is stored, savePlaylist ends with ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    // Handle Actions

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist result = null;
        // Replaces any earlier loader, so onStartCommand and onDestroy cancel the one currently in
        // use.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                // Open the playlist file
                loader.load(this, filename);
                // A cancelled or failed load returns null and leaves the status unchanged.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: with a maximum age of 86400000 and a timestamp 90000000 ms before
                    // now, the age 90000000 exceeds the maximum, so the status becomes STALE and
                    // the result is null; a negative age counts as stale too, and a maximum of 0
                    // or less skips the check.
                    long ageMillis = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 &&
                            (ageMillis < 0 || ageMillis > maxAgeMillisecs))
                    {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Playlist is fresh
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(result);
                    }
                }

            }
            catch (FileNotFoundException e)
            {
                // A missing file gets NOT_FOUND, which is kept apart from other IOExceptions, and
                // those become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Wraps the playlist in a loader to write it; on success it sets SAVED and sends a SAVED
     * broadcast, while invalid input or an IOException falls through to ERROR_SAVING and an ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, so a CANCEL request can mark this save cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns here so that a successful save does not reach the error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    // Save PlaylistStatus to SharedPreferences for later reference
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds the broadcasts and onDestroy; the preferences copy serves readStatus in
        // other components.
        this.status = newStatus;
        this.saveStatus(PK_STATUS, newStatus);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the stored value is in place before the worker
                // continues.
                editor.commit();
            }
        }
    }

    // Read Status from SharedPreferences
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Stays UNKNOWN until the first setStatus call has stored a value.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PK_STATUS))
        {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not the name of
            // a PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString(PK_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context)
    {
        // Busy means LOADING or EXPANDING, while isWorking below means SAVING or EXPANDING.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static boolean isWorking(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The maximum age of 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(Audio331244_PlaylistManager.ACTION_LOAD,
                null, context,
                Audio331244_PlaylistManager.class);
        intent.putExtra(Audio331244_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio331244_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Broadcast messages
    private void broadcastSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcasts.sendBroadcast(broadcast);
    }

    /**
     * EXTRA_STATUS holds the last status that was set, so callers set the status before calling
     * this; a null filename or id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcasts.sendBroadcast(broadcast);
    }
}
