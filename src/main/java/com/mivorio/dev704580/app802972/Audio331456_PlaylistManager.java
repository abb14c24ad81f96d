/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a saved playlist through a
 * PlaylistLoader, rejects it if it is out of the allowed age range, and caches it in a static
 * field. An expand takes that cached playlist, rebuilds it with tracks from four string-array
 * resources through a PlaylistBuilder, caches the result and can save it. A save writes the cached
 * playlist to a file. Each step records a PlaylistStatus in a field and in private shared
 * preferences, where the static getters read it. A cancel intent is handled in onStartCommand on
 * the main thread, before queuing, and marks the running loader and builder so the worker reports
 * cancellation instead of a result.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio331456_PlaylistManager extends IntentService {

    /**
     * Also serves as the preference file name and the root of every broadcast action, so changing
     * it moves all three.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev704580.app802972.Audio331456.PlaylistManager";

    /**
     * setStatus writes to this file and getStatus reads it from any ContextWrapper, so both must
     * use the same name.
     */
    private static final String PREFS_FILE = ACTION_PREFIX;

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
             BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
             BROADCAST_PREFIX + ".PLAYLIST_EXPANDED" ;
    private static final String BROADCAST_PLAYLIST_SAVED =
             BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
             BROADCAST_PREFIX + ".ERROR";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It applies only when a load intent has no max-age
     * extra; a value of 0 or less turns off the age check in load.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;
	/**
	 * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders must use
	 * exactly these constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app802972.PlaylistManager";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
                                    EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    private static final String PREF_STATUS = "STATUS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance, since an IntentService stops once its
     * queue is empty. Expand and save read this cache and receive no playlist in their intent.
     */
    private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Its name is sent as EXTRA_STATUS in error and not-loaded broadcasts, so it must be set
     * before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio331456_PlaylistManager() {
        super("Audio331456_PlaylistManager");
    }

    static void cacheCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist if it has been loaded, null otherwise.
     */
    static Playlist getCachedPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING, playlistLoader holds the loader created by save, so it is not marked
     * cancelled here.
     */
    @Override
    public void onDestroy() {
        // Set any background tasks cancelled so that their results are ignored
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistBuilder != null &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel reaches a load or expand
     * already running on the worker. The cancel intent is still passed to super and queued, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Any load or expand that runs later in this instance also reports cancellation,
                // because both check this flag.
                cancelled = true;
                // Cancel any remaining playlist tasks
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                            DEFAULT_MAX_AGE_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING; a null name is left
                // out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = load(filename, maxAgeMillis);

                // Checked before the result, so a playlist read while a cancel arrived is dropped
                // and never cached. The builder check also covers a builder left over from an
                // earlier expand in this instance.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Cached before the broadcast so a receiver that calls getCachedPlaylist
                        // gets the new playlist.
                        cacheCurrentPlaylist(playlist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist cached by an earlier load or expand; without one, the
                // error broadcast has neither filename nor id.
                final Playlist sourcePlaylist = getCachedPlaylist();
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = sourcePlaylist.id;

                // Each extra names a string-array resource; the four arrays are read below and
                // passed together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion is honoured only when the filename is not the empty
                // string; save also rejects a null filename and reports ERROR_SAVING.
                boolean saveAfterExpanding = false;
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {

                            // Kept in the field, not a local, so onStartCommand and onDestroy can
                            // cancel it while addTracks or build runs.
                            playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.host);
                            if (playlistBuilder != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] typesArray = resources.getStringArray(typesResId);
								// Header fields are copied from the source, so only the track list
								// differs in the expanded playlist.
								Playlist.PlaylistBuilder builder = playlistBuilder;
								builder.title = sourcePlaylist.title;
								builder.description = sourcePlaylist.description;
								builder.author = sourcePlaylist.author;
								builder.fallbackStreamUrl = sourcePlaylist.fallbackStreamUrl;

                                playlist = builder
                                        .addTracks(filesArray, titlesArray, descriptionsArray, typesArray)
                                        .build();

                            }
                        }
                    }
                }

                // A cancel during building wins over any playlist that build returned.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Passed the expanded playlist built here.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Cached before the broadcast, as in the load branch, so receivers see
                            // the expanded playlist.
                            cacheCurrentPlaylist(playlist);

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, so receivers get that before the
                        // SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            save(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is cached at this moment; if nothing is cached, save reports
                // ERROR_SAVING.
                Playlist playlist = getCachedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the loader ends without cancel or failure and the backup's age
     * passes the check; otherwise it returns null and leaves the reason in status. Example:
     * maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now give age 90,000,000 >
     * 86,400,000, so STALE. A timestamp later than now (age < 0) is also stale. A maxAgeMillis of
     * 0, as from createLoadIntent, accepts any age.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Taken before the load, so time spent reading does not add to the age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled or failed loader sets no new status here, so status stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;

                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Backup file is stale and we were asked to discard it.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Return the loaded playlist and mark it as a fresh load
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the playlist is returned and cached by the
                        // caller.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass; a missing file gives NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new PlaylistLoader that wraps the playlist, then broadcasts SAVED. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an error
     * broadcast.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {

                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    // Fall through to finish and set status to ERROR_SAVING.
                    e.printStackTrace();
                }

            }
        }

        // Reached when the arguments are invalid or saving failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is also persisted, so other components can read progress through getStatus even
     * after this instance is gone.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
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
     * The max age of 0 turns off the age check in load, so a backup of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent launchBackupLoadIntent = new Intent(ACTION_LOAD, null, context,
                Audio331456_PlaylistManager.class);

        launchBackupLoadIntent.putExtra(EXTRA_FILENAME, filename);
        launchBackupLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return launchBackupLoadIntent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);

    }

    /**
     * Sends the current status name so receivers can tell which failure or cancellation happened;
     * filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The trailing dot lets callers append a suffix to build names under the same prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

}
