/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, recording each stage
 * as a PlaylistStatus both in a volatile field and in a private SharedPreferences entry, so other
 * components can poll it through readStatus and the is* helpers. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX. The static lastPlaylist links the steps: a
 * successful load or expand stores its playlist there, and later EXPAND and SAVE intents work on
 * that stored playlist, so a load has to come first. Cancelling goes through onStartCommand on the
 * main thread, which sets a flag and cancels the current loader or builder before the worker's
 * checks run.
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

public class Audio331476_PlaylistManager extends IntentService {
	/**
	 * Every intent action and broadcast action is built from this prefix; getActionPrefix exposes
	 * it so receivers can match, for example, prefix + "broadcast.ERROR".
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app802972.Audio331476.PlaylistManager" + ".";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev704580.app802972.Audio331476.PlaylistManager";
	
	/**
	 * The two task fields are volatile because the worker thread assigns them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Only a CANCEL intent sets this, and nothing here clears it, so LOAD and EXPAND intents
	 * handled later by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives one service instance; broadcastLoaded and broadcastExpanded write it
	 * just before broadcasting, and EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }
	static Playlist getLastPlaylist() { return lastPlaylist; }

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, because the check needs
	 * maxAgeMillisecs > 0; an intent without this extra gets a one-day default instead (86400000
	 * ms).
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio331476_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Allow any non-null playlist.

		return intent;
	}

	public Audio331476_PlaylistManager() {
		super("Audio331476_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; loading and expanding are cancelled.
		if (status != PlaylistStatus.SAVING
				&& loadTask != null && (loadTask.isRunning() || loadTask.isPending()))
			loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
		
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null)
					loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				// Stopping the service leads to onDestroy, which cancels any task that is still
				// pending or running.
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
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename ends the load with ERROR_LOADING and an error broadcast
				// carrying no filename or id.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// The cancel check comes after loading, so a cancel that arrives mid-load discards
				// even a playlist that loaded successfully.
				if (cancelled
				|| ((loadTask != null && loadTask.isCancelled()))
				|| ((expandTask != null && expandTask.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result carries whatever status loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING when the loader itself reported failure.
				if (playlist != null) {
					broadcastLoaded(filename, playlist);
				} else {
					broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local variable so a later write to the static field cannot change
				// the playlist this expand works on.
				final Playlist playlist = lastPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = playlist.id;
				
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it, ending
				// with ERROR_SAVING.
				final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				final Playlist expandedPlaylist;
				// When already cancelled this sends a cancel error and ends there.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					expandedPlaylist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				
				// The builder may have been cancelled from onStartCommand while the tracks were
				// being added.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The expanded playlist is passed here, and then broadcast and saved.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					broadcastExpanded(expandedPlaylist);
					
					if (save)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever lastPlaylist holds; if it is null, savePlaylist broadcasts an
				// error with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action))
				return;
		}
	}

	/**
	 * The time is taken before loading, so age is measured from when the load began. Example: with
	 * a max age of 86400000 and a stored timestamp 90000000 ms before now, the age exceeds the
	 * limit, so the result is STALE and null. A timestamp in the future gives a negative age and
	 * is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				final long nowMillisecs = System.currentTimeMillis();

				loadTask.load(this, filename);

				// A cancelled or failed loader returns null without changing the status.
				if (loadTask.isCancelled() || loadTask.isFailed())
					return null;

				long ageOfPlaylist = nowMillisecs - loadTask.timestamp;

				if (maxAgeMillisecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before the caller broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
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
	 * Replaces loadTask with a loader that wraps the playlist, so a CANCEL during the save targets
	 * that loader, while onDestroy leaves it alone because the status is SAVING. The save ends
	 * with SAVED and a saved broadcast, or ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null)
				return;

			try {
				loadTask.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
	}
	
	/**
	 * The builder starts from the playlist's id and items, copies its timestamp, title,
	 * description and extras, then adds tracks from four parallel string-array resources. It is
	 * stored in expandTask before the arrays are read, so a cancel can reach it. A null playlist
	 * or null Resources returns null.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist playlistToReturn = null;

		Resources resources = getResources();
		if (playlist != null && resources != null) {
			expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.items);

			if (expandTask != null) {
				String[] remoteFiles = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);

				Playlist.PlaylistBuilder task = expandTask;
				task.timestamp = playlist.timestamp;
				task.description = playlist.description;
				task.title = playlist.title;
				task.extras = playlist.extras;

				playlistToReturn = task.addTracks(remoteFiles, titles, descriptions, trackTypes).build();
			}
		}

		return playlistToReturn;
	}
	
	/**
	 * The field serves this instance, and the preference serves readStatus callers elsewhere in
	 * the process.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatusPref("STATUS", newStatus);
	}
	
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise it maps the stored enum name
	 * back to its constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * lastPlaylist is set before sending, so a receiver that calls getLastPlaylist sees the loaded
	 * playlist.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		Intent localIntent = new Intent();
		localIntent.setAction(Audio331476_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		lastPlaylist = playlist;
		
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(localIntent);
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(Audio331476_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(localIntent);
	}
	
	private void broadcastExpanded(Playlist expandedPlaylist) {
		Intent localIntent = new Intent();
		localIntent.setAction(Audio331476_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set before the broadcast for the same reason as in broadcastLoaded.
		lastPlaylist = expandedPlaylist;

		localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

		broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * The status extra tells receivers why nothing was loaded.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(Audio331476_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * The status is always attached; the filename and the playlist id are attached only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(Audio331476_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(localIntent);
	}
}
