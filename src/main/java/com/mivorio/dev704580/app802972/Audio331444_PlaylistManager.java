/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. A LOAD
 * intent reads a saved playlist and keeps it only if it is young enough, an EXPAND intent rebuilds
 * the current playlist with tracks from four string-array resources, and a SAVE intent writes the
 * current playlist to a file. Results reach listeners as local broadcasts that carry the filename,
 * the playlist id or the status name. The static currentPlaylist is shared across intents and
 * callers: a LOAD, an EXPAND or setCurrentPlaylist must fill it before EXPAND or SAVE can succeed.
 * Every status change is also stored in private SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers.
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

/**
 * This service will load/expand/save a playlist
 *
 */
public class Audio331444_PlaylistManager extends IntentService {

    /**
     * Shared by the action names and, through BROADCAST_PREFIX, by the broadcast names;
     * getActionPrefix returns it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app802972.Audio331444.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app802972.PlaylistManager.extra.";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * An empty EXPAND filename turns this off. A missing filename still reaches savePlaylist,
     * which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read as a long. Without it, LOAD allows 86400000 ms; a value of zero or less removes the
     * limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus constant name, as written by status.name().
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so every service instance and every caller of the accessors sees the same playlist.
     * LOAD and EXPAND replace it on success; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * onDestroy reads this on the main thread while onHandleIntent writes it on the worker thread,
     * which is why it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    // These volatile instances can be terminated during a cancel
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Holds the loader created by the latest loadPlaylist or savePlaylist call; loadPlaylist reads
     * its cancelled flag after load returns.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Nothing resets it, so once set, any later LOAD or EXPAND handled by this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled; // set to true when a cancel action is received

    /**
     * Lets other code install a playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio331444_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Audio331444_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this stay inside the app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the store is left untouched, so the write in savePlaylist is not marked
        // cancelled; in any other status a pending or running loader is marked CANCELLED.
        if (status!=PlaylistStatus.SAVING) {
            if (playlistStore!=null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistBuilder!=null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore!=null) playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistBuilder!=null) playlistBuilder.cancel();
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, which does nothing with a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String lsFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long lngMaxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Default to 24 hours

                Playlist lsPlaylist = null;

                // A null or empty filename fails at once with ERROR_LOADING. A null filename adds
                // no filename extra to the error broadcast.
                if (lsFilename!=null && !"".equals(lsFilename)) {
                    lsPlaylist = loadPlaylist(lsFilename, lngMaxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(lsFilename, null);
                    return;
                }

                // This is checked after loading, so a cancel that arrives mid-load discards even a
                // good result. A builder left cancelled by an earlier EXPAND on this instance also
                // makes the LOAD count as cancelled.
                if (cancelled || 
                        (this.playlistStore!=null && this.playlistStore.isCancelled()) || 
                        (this.playlistBuilder!=null && this.playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(lsFilename, null);
                    return;
                }

                // A null result leaves status at NOT_FOUND, STALE or ERROR_LOADING, or at LOADING
                // when the loader reported failure. The not-loaded broadcast carries that name so
                // receivers can tell these cases apart.
                if (lsPlaylist!=null) {
                    if (lsPlaylist!=null) {
                        // By now loadPlaylist has set status to FRESH and has told AudioService.
                        currentPlaylist = lsPlaylist;
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_FILENAME, lsFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, lsPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, lsFilename);

                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared playlist once, so the rest of this branch works on one snapshot
                // even if setCurrentPlaylist runs meanwhile.
                Playlist lsTempPlaylist = currentPlaylist;

                if (lsTempPlaylist==null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the error broadcasts below can name the playlist.
                String lsPlaylistId = lsTempPlaylist.id;

                // All four ids must be supplied: a missing extra reads as 0, which names no
                // resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String lsFilename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean lsbSaveAfterExpanding = (!"".equals(lsFilename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist lsPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lsTempPlaylist.id);
                    return;
                } else {
                    if (lsTempPlaylist!=null) {
                        final Resources res = getResources();
                        if (res!=null) {
                            // The builder takes its id and title from the snapshot, and its
                            // description, image, author and link are copied below. The result
                            // keeps the original header and gets its tracks from the four arrays.
                            this.playlistBuilder = 
                                    new Playlist.PlaylistBuilder(
                                            lsTempPlaylist.id, 
                                            lsTempPlaylist.title);

                            if (this.playlistBuilder!=null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.playlistBuilder.description = lsTempPlaylist.description;
                                this.playlistBuilder.imageUrl = lsTempPlaylist.imageUrl;
                                this.playlistBuilder.author = lsTempPlaylist.author;
                                this.playlistBuilder.link = lsTempPlaylist.link;
                                lsPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy during the build discards the result
                // even when build returned a playlist.
                if (this.playlistBuilder!=null && this.playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lsPlaylistId);
                    return;
                }

                if (lsPlaylist!=null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist, which currentPlaylist
                    // below also becomes.
                    AudioService.onPlaylistExpanded(lsPlaylist);

                    if (lsPlaylist!=null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = lsPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, lsPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // savePlaylist sets status to SAVING and then to SAVED or ERROR_SAVING, so
                    // status no longer reads EXPANDED. Its broadcast follows the expanded
                    // broadcast.
                    if (lsbSaveAfterExpanding) {
                        savePlaylist(lsPlaylist, lsFilename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lsPlaylistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(
                        currentPlaylist, 
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This is actually handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader was neither cancelled nor failed and the saved
     * copy is young enough. Example: with a limit of 86400000 and a timestamp 3600000 ms old, the
     * age is within the limit, so status becomes FRESH. A timestamp in the future gives a negative
     * age and STALE, unless the limit is zero or less.
     */
    private Playlist loadPlaylist(String fsFilename, long lngMaxAgeMillisecs) {
        Playlist lsResultPlaylist = null;

        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore!=null) {
            try {
                // The clock is read before load, so age is measured from when loading began.
                final long l = System.currentTimeMillis();
                playlistStore.load(this, fsFilename);
                // A cancelled or failed loader returns null without changing status.
                if (!playlistStore.isCancelled()) {
                    if (!playlistStore.isFailed()) {
                        final long lngAge = l - playlistStore.timestamp;
                        if (lngMaxAgeMillisecs <= 0 || // zero or negative = unlimited age
                                (lngAge >= 0 && lngAge <= lngMaxAgeMillisecs)) { // Within limit
                            lsResultPlaylist = playlistStore.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(lsResultPlaylist);
                        } else { // Too old
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other I/O errors, which
                // become ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return lsResultPlaylist;
    }

    private void savePlaylist(Playlist fsPlaylist, String fsFilename) {
        // Needs a non-null playlist and a non-empty filename. Otherwise, as when save throws
        // IOException, control falls through to ERROR_SAVING and an error broadcast.
        if (fsPlaylist!=null && fsFilename!=null && !"".equals(fsFilename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(fsPlaylist);
            if (this.playlistStore==null) {
                return;
            }
            try {
                playlistStore.save(this, fsFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fsFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fsFilename, null);
    }

    /**
     * Updates the in-memory status that onDestroy and the broadcasts read, and also the stored
     * copy that the static readers use.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev704580.app802972.Audio331444.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor!=null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus called elsewhere right after sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written yet. Otherwise it returns the stored
     * constant, using the same preferences file and key as saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus v = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev704580.app802972.Audio331444.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null) {
            if (prefs.contains("STATUS")) {
                v = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return v;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Builds an explicit intent for this service. Its age limit of 0 lets LOAD accept a saved
     * playlist of any age, unlike the 24-hour default for intents without that extra.
     */
    static Intent createLoadIntent(Context context, String fsFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio331444_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fsFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 = no age limit
        return intent;
    }

    private void broadcastSaved(String fsFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fsFilename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Always carries the current status name; the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String fsFilename, String fsPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Audio331444_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (fsFilename!=null) broadcastIntent.putExtra(EXTRA_FILENAME, fsFilename);
        if (fsPlaylistId!=null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fsPlaylistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
