/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Every
 * state change goes through setStatus, which keeps a volatile copy for broadcasts and onDestroy
 * and commits the enum name to private SharedPreferences, so the static getStatus helpers can read
 * progress from any context. A successful load or expand replaces the static currentPlaylist,
 * which expand and save then work on, so a playlist must be loaded or set first. Cancel intents
 * are caught in onStartCommand on the main thread and mark the running loader or builder through
 * the volatile fields.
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

public class Audio331241_PlaylistManager extends IntentService {

    /**
     * Public so receivers outside the class can match the broadcast actions built on it;
     * getActionPrefix returns the same value.
     */
    public static final String ACTION_PREFIX =
        "com.mivorio.dev704580.app802972.Audio331241.PlaylistManager.";

    private static final String EXTRA_PREFIX =
        "com.mivorio.dev704580.app802972.PlaylistManager.";


    private static final String ACTION_LOAD =
        ACTION_PREFIX  + "action.LOAD";

    private static final String ACTION_EXPAND =
        ACTION_PREFIX  + "action.EXPAND";

    private static final String ACTION_SAVE =
        ACTION_PREFIX  + "action.SAVE";

    private static final String ACTION_CANCEL =
        ACTION_PREFIX  + "action.CANCEL";


    private static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX  + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when loadPlaylist returns no playlist; EXTRA_STATUS then carries the status the load
     * left behind, such as STALE or NOT_FOUND.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX  + "broadcast.PLAYLIST_NOT_LOADED";


    private static final String ACTION_PLAYLIST_EXPANDED =
        ACTION_PREFIX  + "broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_PLAYLIST_SAVED =
        ACTION_PREFIX  + "broadcast.PLAYLIST_SAVED";

    /**
     * Shared by every failure and cancellation path, so receivers tell the reasons apart only by
     * EXTRA_STATUS.
     */
    private static final String ACTION_ERROR =
        ACTION_PREFIX  + "broadcast.ERROR";


    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX  + "extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX  + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX  + "extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX  + "extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX  + "extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX  + "extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX  + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
        EXTRA_PREFIX  + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX  + "extra.PLAYLIST_ID";


    /**
     * Key in the NAME preferences file under which setStatus stores the status name.
     */
    private static final String STATUS =
        "STATUS";


    private static final String NAME =
        "com.mivorio.dev704580.app802972.Audio331241" + ".PlaylistManager";



    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status =
        PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent and never cleared in this class, so once set, every later load or
     * expand handled by this instance ends in a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each load and each save; the main thread may mark it CANCELLED while the worker
     * is still using it.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;


    /**
     * Static, so it outlives a service instance and is shared with package code through the two
     * accessors; this class writes it only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio331241_PlaylistManager() {
        super("Audio331241_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this app-local manager, so only receivers registered with
        // LocalBroadcastManager in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Unfinished work is cancelled, except a loader that is saving.
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isPending() || loader.isRunning())) {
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

            String action = intent.getAction();

            // Cancel is handled here on the main thread because onHandleIntent runs queued intents
            // one at a time and would reach this one only after the current job finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start id ends the service, and onDestroy then cancels
                // whatever is still pending or running.
                stopSelf();
            }

        }

        // The cancel intent is still passed on and queued, which is why onHandleIntent has a
        // branch that just returns for it.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            Playlist playlist = null;

            Resources r = null;

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);

                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a value of 0, as
                // createLoadIntent sends, turns the age check off.
                long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMillis);

                // Checked after the load returns, so a cancel that arrives mid-load still discards
                // a playlist loadPlaylist already produced.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, fileName);

                        broadcast.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);

                    }

                    return;

                } else {

                    // Reached for stale, missing, unreadable, failed or loader-cancelled files,
                    // all of which make loadPlaylist return null.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    return;

                }

            }

            if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist between the null check and the copying below.
                Playlist current = currentPlaylist;

                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = current.id;

                // A missing resource id extra defaults to 0.
                int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);

                int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);

                String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);

                // Saving stays off for an empty name; savePlaylist separately rejects a null or
                // empty name with ERROR_SAVING.
                boolean saveAfterExpanding = false;

                if (!"".equals(fileName)) {

                    saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                }

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;

                } else {

                    r = getResources();

                    if (r != null) {

                        // A new builder takes the current id and title, and the lines below copy
                        // description, image URL, author and category, so only the tracks come
                        // from the four resource arrays, passed to addTracks in files, titles,
                        // descriptions, track types order.
                        expander = new Playlist.PlaylistBuilder(
                            current.id, current.title);

                        if (expander != null) {

                            String[] filesStringArray = r.getStringArray(
                                filesResId);

                            String[] titlesStringArray = r.getStringArray(
                                titlesResId);

                            String[] descriptionsStringArray =
                                r.getStringArray(descriptionsResId);

                            String[] trackTypesStringArray = r.getStringArray(
                                trackTypesResId);

                            expander.description = current.description;
                            expander.imageUrl = current.imageUrl;
                            expander.author = current.author;

                            expander.category = current.category;

                            playlist = expander.addTracks(
                                filesStringArray, titlesStringArray,
                                descriptionsStringArray,
                                trackTypesStringArray).build();

                        }

                    }

                }

                // Checked after build because a cancel from the main thread can reach the builder
                // while addTracks or build is running.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;

                }

                if (playlist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // This receives the expanded playlist, which replaces currentPlaylist only
                    // after this call.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {

                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcast.putExtra(
                            EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Saving comes after the EXPANDED broadcast, so receivers get that before the
                    // SAVED or error broadcast for the same playlist.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }

                    return;

                } else {

                    // Reached when getResources gave null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }

                return;

            }

            if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING
                // inside savePlaylist.
                playlist = currentPlaylist;

                String fileName = intent.getStringExtra(
                    EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
                return;

            }

            if (ACTION_CANCEL.equals(action)) {
                return;
            }

        }

    }

    /**
     * Reads fileName through a new PlaylistLoader kept in the field so a cancel can reach it, and
     * returns the playlist only when the file is fresh. Cancelled or failed loads return null with
     * status left at LOADING, stale files return null with STALE, and FileNotFoundException is
     * caught before its parent IOException so missing files report NOT_FOUND rather than
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before the read, so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();

                loader.load(this, fileName);

                if (loader.isCancelled()) {
                    return null;
                }

                if (loader.isFailed()) {
                    return null;
                }

                long age = now - loader.timestamp;

                // Only a positive max age enables the check: with max 86,400,000 and age
                // 90,000,000 the file is STALE, as is any timestamp later than now (age below 0);
                // 0 or less accepts any age.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {

                    setStatus(PlaylistStatus.STALE);

                } else {

                    playlist = loader.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only about fresh loads, before the caller stores the
                    // playlist as currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);

                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Writes the playlist through a new PlaylistLoader wrapping it, then sets SAVED and
     * broadcasts; a null playlist, a null or empty name or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {

            // Set again here because the expand path calls this directly; while SAVING holds,
            // onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {

                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);

    }

    /**
     * Every status change goes here so the volatile field, read by broadcastError and onDestroy,
     * and the stored copy, read by getStatus, stay equal; it must run before broadcastError, which
     * reports the field.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        storeStatus(STATUS, status);

    }

    private void storeStatus(String key, PlaylistStatus status) {

        SharedPreferences p =
            getSharedPreferences(NAME, Context.MODE_PRIVATE);

        if (p != null) {

            SharedPreferences.Editor e = p.edit();

            if (e != null) {
                e.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the matching broadcast is sent.
                e.commit();
            }

        }

    }

    /**
     * Reads the stored status rather than an instance field, so it works from any context even
     * when the service is not running; with nothing stored yet it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences p = cw.getSharedPreferences(
            NAME, Context.MODE_PRIVATE);

        if (p != null) {

            if (p.contains(STATUS)) {

                String defaultValue = PlaylistStatus.UNKNOWN.name();
                status = PlaylistStatus.valueOf(
                    p.getString(STATUS, defaultValue));

            }
        }

        return status;

    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 turns off the staleness check,
     * so any readable file loads as FRESH.
     */
    static Intent createLoadIntent(Context c, String fileName) {

        Intent intent = new Intent(
            ACTION_LOAD, null, c, Audio331241_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;

    }

    private void broadcastSaved(String fileName) {

        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcast);

    }

    /**
     * EXTRA_STATUS carries the status field, so the caller's preceding setStatus decides the
     * reported reason; file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);

    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
