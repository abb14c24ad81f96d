/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with
 * the intent's action choosing the job. Each job records its progress in a status field, and
 * setStatus also commits that status to shared preferences so other components can read it through
 * getStatus and the static helpers. Results go out as local broadcasts. The loaded or expanded
 * playlist is kept in the static currentPlaylist, which later expand and save requests take as
 * their input. A cancel intent is caught in onStartCommand on the main thread and marks the
 * running loader or builder as cancelled while the worker is still busy.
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

public class Audio331479_PlaylistManager extends IntentService {
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread in onHandleIntent,
	 * hence volatile. When true, a load ends as CANCELLED_LOADING and an expand ends as
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance. The loaded and expanded broadcasts set it,
	 * and EXPAND and SAVE requests read it as their input.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist newPlaylist)
	{ currentPlaylist = newPlaylist; }
	static Playlist getCurrentPlaylist()
	{ return currentPlaylist; }

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status passed to setStatus; the not-loaded and error broadcasts
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
    /**
     * Loader and builder of the job in progress, kept in fields so onStartCommand and onDestroy
     * can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio331479_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Audio331479_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader field holds the loader that savePlaylist created
		// for the write, so it is not marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{	//	handle cancel request if there is one, otherwise return to super (which will deliver intent to onHandleIntent)
			String action = intent.getAction();
			// Checked here on the main thread because onHandleIntent handles intents one at a
			// time, so a cancel queued behind a running job would only reach it after that job
			// finished. The intent still goes to super and reaches onHandleIntent, where CANCEL
			// does nothing.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (24 hours) when the extra is absent. createLoadIntent
				// always sends 0, which loadPlaylist treats as no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loadPlaylist returns. A cancel that arrived
					// mid-load therefore reports CANCELLED_LOADING even if a playlist came back,
					// and that playlist is not broadcast as loaded.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// No status is set here: loadPlaylist already left FRESH on success, or
						// STALE, NOT_FOUND or ERROR_LOADING on failure, and the not-loaded
						// broadcast reports that status. If the loader failed without throwing,
						// the status stays LOADING.
						if (newPlaylist != null) {
							broadcastPlaylistLoaded(filename, newPlaylist);
						}
						else {
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                final Playlist lastPlaylist = currentPlaylist;
                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = lastPlaylist.id;
                    // All four ids default to 0 and each must name a string-array resource.
                    // getStringArray throws Resources.NotFoundException for an id that doesn't
                    // resolve, and nothing here catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it passes this test. With the flag
                    // set, savePlaylist then rejects the null name with ERROR_SAVING and an error
                    // broadcast.
                    final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources == null)
                            newPlaylist = null;
                        else {
                            // The builder gets the id, baseName, path, title, mimeType and version
                            // of the current playlist plus the four resource arrays. It is stored
                            // in the expander field so that a cancel can reach it.
                            expander = new Playlist.PlaylistBuilder(
                                    lastPlaylist.id, lastPlaylist.baseName);
                            if (expander == null)
                                newPlaylist = null;
                            else {
                                final String
                                        [] filesArray = resources.getStringArray(filesResId),
                                        titlesArray = resources.getStringArray(titlesResId),
                                        descriptionsArray = resources.getStringArray(descriptionsResId),
                                        trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.path = lastPlaylist.path;
                                expander.title = lastPlaylist.title;
                                expander.mimeType = lastPlaylist.mimeType;
                                expander.version = lastPlaylist.version;
                                newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel that reaches the builder wins over a built playlist, so the result
                    // is neither made current nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This is given the expanded playlist; the broadcast that follows
                        // makes the expanded playlist current.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null)
                            broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, saveFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
			}
			else if (ACTION_SAVE.equals(action)) {
				// Uses whichever playlist is current when the intent is handled; a null one ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist updatedPlaylist = currentPlaylist;
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(updatedPlaylist, saveFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Load the playlist.
	 * @param filename the filename to load
	 * @param maxAge The loaded playlist is ignored (status STALE) if its timestamp is older than
	 *   this many milliseconds or lies in the future; zero or less accepts any age.
	 * @return a Playlist object, or null if the playlist could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// The time is taken before loading, so a slow load doesn't add to the measured age.
			// Example: now 10,000 and loader timestamp 4,000 give age 6,000, which is fresh for
			// maxAge 0 or 6,000 and stale for 5,000. A timestamp of 12,000 gives age -2,000, which
			// is stale unless maxAge is 0 or less.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load returns null and leaves the status as the caller set it.
			if (!loader.isCancelled() && !loader.isFailed()) {
				final long age = now - loader.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					newPlaylist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before any broadcast; currentPlaylist is set only
					// later, in broadcastPlaylistLoaded.
					AudioService.onPlaylistLoaded(newPlaylist);
				} else
					setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return newPlaylist;
	}

	/**
	 * Save the playlist to the specified file.
	 * @param playlistToSave The playlist to save.
	 * @param saveFilename The filename to save it to.
	 */
	private void savePlaylist(Playlist playlistToSave, String saveFilename) {
		if (playlistToSave == null || saveFilename == null || "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
		else {
			// Set again here because the save-after-expand path arrives with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with a loader wrapping the playlist; onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, saveFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(saveFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(saveFilename, null);
				}
			}
		}
	}

	/**
	 * Save the playlist processing status.
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Each change is also persisted, so getStatus called from other components sees it.
		saveStatus(PREFS_PLAYLIST_STATUS, status);
	}

	/**
	 * Save the playlist processing status to preferences, which can be retrieved
	 * by other activities reading the same preferences.
	 * @param key the preferences key to save it under
	 * @param status The status
	 */
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the job's broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Get the playist processing status.  Updated by the PlaylistManager
	 * @param context context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status was ever saved. A stored string that is not an enum
		// constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Find out if the playist manager is expanding files into the playlist.
	 * @param context context
	 * @return true if the playlist manager is expanding files into the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

    /**
     * Find out if the playist manager is loading or expanding.
     * @param context context
     * @return true if the playlist manager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Find out if the playist manager is saving or expanding.
     * @param context context
     * @return true if the playlist manager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static final String ACTION_LOAD = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.action.CANCEL";

	static final String EXTRA_FILENAME = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE = "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS";

	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.broadcast.ERROR";

    /**
     * Common prefix of all nine ACTION_ strings. The EXTRA_ keys lack the Audio331479 segment and
     * don't start with it.
     */
    public static String getPrefix() {
		return "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager.";
	}

	/**
	 * Create a PlaylistManager intent for loading the specified playlist.
	 * @param context context
	 * @param filename the filename of the playlist to load
	 * @return the Intent which can then be passed to startService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio331479_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a playlist of any age, overriding the one-day
		// default used when the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending so that receivers can read the new playlist
			// through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, so receivers can tell which operation failed and
        // how; filename and playlist id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio331479_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio331479_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Preference file that setStatus writes and getStatus reads; PREFS_PLAYLIST_STATUS is the one
	 * key holding the status name.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.mivorio.dev704580.app802972.Audio331479.PlaylistManager";
	static final String PREFS_PLAYLIST_STATUS = "STATUS";
}
