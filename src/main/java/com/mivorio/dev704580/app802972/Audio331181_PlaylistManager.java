/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports their results through local broadcasts. CANCEL is intercepted in onStartCommand on
 * the main thread. There it flags the running loader or builder through volatile fields while
 * onHandleIntent is still busy. Each status change goes both into the status field and into
 * private SharedPreferences, which the static readStatus helpers read from other components. The
 * static currentPlaylist is set by a successful LOAD or EXPAND and is the input of later EXPAND
 * and SAVE requests, so LOAD or setCurrentPlaylist must come first.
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

public class Audio331181_PlaylistManager extends IntentService {

    /**
     * Loader of the latest load or save; volatile because the main thread sets its state to
     * CANCELLED in onStartCommand and onDestroy while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the latest EXPAND request, kept in a field so the main thread can cancel it
     * mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared here, so it stays true for the rest of this service
     * instance and any later LOAD or EXPAND in the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Last status passed to setStatus; onDestroy reads it to spare a save in progress, and the
     * error and not-loaded broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance: written by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Joined with action.LOAD, action.EXPAND, action.SAVE and action.CANCEL to form the request
     * actions; extra keys use a different literal prefix without the Audio331181 part and must be
     * matched exactly as written.
     */
    private static final String actionPrefix =
            "com.mivorio.dev704580.app802972.Audio331181.PlaylistManager.";

    private LocalBroadcastManager broadcastManager;

    public Audio331181_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio331181_PlaylistManager");
    }

    /**
     * Lets other code choose the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any intent reaches onStartCommand or
        // onHandleIntent, so every send method can rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A load is marked cancelled only when status is not SAVING, since savePlaylist stores its
        // loader in the same field; a builder still pending or running is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING
                &&
                loader != null && (loader.isPending() || loader.isRunning())) loader.state =
                Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can reach the job
     * onHandleIntent is running: it sets the flag, cancels loader and builder, and stops the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService, which queues it;
        // onHandleIntent then ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on the action; a null intent
     * or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /* LOAD */

            if ((actionPrefix + "action.LOAD").equals(action)) {

                // Set before any work so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME");

                // A missing extra means 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent sends 0, which loadPlaylist treats as no limit.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24 * 60 * 60 * 1000L);

                // A null filename gives an error broadcast with no FILENAME extra, while an empty
                // one still carries the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loading and wins over a returned playlist, so a
                // cancel that lands mid-load never publishes the result.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {

                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction(
                                "com.mivorio.dev704580.app802972.Audio331181.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast goes out, so receivers calling
                        // getCurrentPlaylist already see the loaded playlist.
                        currentPlaylist = playlist;
                        notificationIntent.putExtra(
                                "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                                filename);
                        notificationIntent.putExtra(
                                "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(notificationIntent);
                    }
                } else {
                    // No playlist and no cancellation: the STATUS extra carries what loadPlaylist
                    // set, for example STALE when the file is older than maxAgeMillis or NOT_FOUND
                    // when it is missing.
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(
                            "com.mivorio.dev704580.app802972.Audio331181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notificationIntent.putExtra(
                            "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS",
                            status.name());
                    notificationIntent.putExtra(
                            "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(notificationIntent);
                    return;
                }
            }

            /*  EXPAND  */

            else if ((actionPrefix + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a later setCurrentPlaylist call cannot swap the playlist in
                // the middle of the expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // Kept for the error broadcasts below.
                final String playlistToExpandId = playlistToExpand.id;

                // Load the resources with the filenames, titles,
                // descriptions and track types.

                final int filesResourceId = intent.getIntExtra(
                        "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", 0);

                final int titlesResourceId = intent.getIntExtra(
                        "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", 0);

                final int descriptionsResourceId = intent.getIntExtra(
                        "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                final int trackTypesResourceId = intent.getIntExtra(
                        "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                // Check if we should persist the expanded version of the playlist

                final String persistFileName = intent.getStringExtra(
                        "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME");

                // Needs SAVE_AFTER_EXPANDING true and a filename other than the empty string; a
                // null filename passes this test, so with the flag set and no FILENAME extra the
                // EXPANDED broadcast is followed by an ERROR_SAVING error from savePlaylist.
                final boolean doPersist = !"".equals(persistFileName)
                        && intent.getBooleanExtra(
                                "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                Playlist expandedPlaylist = null;

                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the build entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the source id and title, and the fields copied below
                        // give the expanded playlist the same author, link, description and image
                        // URL.
                        expander = new Playlist.PlaylistBuilder(
                                playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            // Each array comes from one of the resource id extras read above; all
                            // four go to the builder together in addTracks.
                            final String[] filenames = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descriptions = res.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = res.getStringArray(trackTypesResourceId);
                            expander.author = playlistToExpand.author;
                            expander.link = playlistToExpand.link;
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expandedPlaylist = expander.
                                    addTracks(filenames, titles, descriptions, trackTypes).
                                    build();
                        }
                    }
                }

                // Builder cancellation is checked first, so a cancel during the build reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpandId);
                } else if (expandedPlaylist != null) {
                    // Order on success: status EXPANDED, AudioService notified, currentPlaylist
                    // replaced and broadcast, then the optional save, which moves status on to
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // This is passed the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Update currentPlaylist
                    if (expandedPlaylist != null) {
                        Intent notificationIntent = new Intent();
                        notificationIntent.setAction(
                                "com.mivorio.dev704580.app802972.Audio331181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        notificationIntent.putExtra(
                                "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(notificationIntent);
                    }

                    // Persist playlist if required
                    if (doPersist) savePlaylist(expandedPlaylist, persistFileName);

                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistToExpandId);
                }

                /*  SAVE */

            } else if ((actionPrefix + "action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Either value may be null; savePlaylist then reports ERROR_SAVING instead of
                // writing.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME");
                savePlaylist(playlistToSave, filename);

            }

            /* CANCEL */

            else if ((actionPrefix + "action.CANCEL").equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    /**
     * Creates a fresh loader per call and stores it in the field so onStartCommand and onDestroy
     * can cancel it; returns a playlist only when the load succeeds and passes the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                // Taken before load so the time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // Fresh when maxAgeMillis is 0 or less, or the age lies in 0..maxAgeMillis;
                    // with one day, 86,400,000 ms, a timestamp 90,000,000 ms old is STALE and null
                    // is returned, and a timestamp later than now gives a negative age and is
                    // STALE too.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, on the worker thread, before
                        // onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught ahead of its superclass IOException so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return null;
    }

    /**
     * Wraps the playlist in a new loader, kept in the field, and saves it; success sets SAVED,
     * sends PLAYLIST_SAVED and returns, while a null playlist, a null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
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
     * Updates the field and then the stored copy, so readStatus in other components agrees with
     * this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences(
                "com.mivorio.dev704580.app802972.Audio331181.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was stored; a stored value must be a PlaylistStatus name, or
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus
                = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(
                "com.mivorio.dev704580.app802972.Audio331181.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(pref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Reads the stored status, so this and the two helpers below report the last status written,
     * even after the service instance has been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; MAX_AGE_MILLISECS is 0, so the load accepts a
     * stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(actionPrefix +
                "action.LOAD",
                null,
                context,
                Audio331181_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return intent;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Sent only from savePlaylist after a save succeeds.
     */
    private void sendSavedBroadcast(String filename) {
        Intent i = new Intent();
        i.setAction(
                "com.mivorio.dev704580.app802972.Audio331181.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * STATUS always holds the current status name; FILENAME and PLAYLIST_ID are added only when
     * not null, so an EXPAND with no current playlist sends ERROR_EXPANDING and neither extra.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(
                "com.mivorio.dev704580.app802972.Audio331181.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) i.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
                filename);
        if (playlistId != null) i.putExtra(
                "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        broadcastManager.sendBroadcast(i);
    }

}
