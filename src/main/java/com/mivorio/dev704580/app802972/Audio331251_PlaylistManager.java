/*
 * Does playlist work on a background worker: loading a saved playlist file with an age limit,
 * adding tracks from string-array resources to the current playlist, and saving a playlist to a
 * file. Each step records a PlaylistStatus in a field and in shared preferences, so the static
 * status helpers can read it from any component. Results go out as local broadcasts, and the
 * shared static playlist is replaced just before a loaded or expanded broadcast is sent. A cancel
 * request is handled when it arrives rather than waiting in the worker queue, and it stops the
 * loader and builder that are running.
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

public class Audio331251_PlaylistManager extends IntentService {
	/**
	 * Shared by every caller through the static accessors and replaced by the load and expand
	 * paths, so receivers of those broadcasts read the new playlist here.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Holds the loader for the current load, or the one writing the file during a save; onDestroy
	 * and cancel requests read it from another thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Mirrors the last value passed to setStatus, so error broadcasts can report which step
	 * failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and checked by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	public static String getActionPrefix() {
		return "com.mivorio.dev704580.app802972.Audio331251" + ".PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME",
			EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Names the preferences file the status is written to and read back from by getStatus.
	 */
	private static final String STATUS_SHARED_PREFS_NAME = "com.mivorio.dev704580.app802972.Audio331251.PlaylistManager";
	private static final String STATUS_SHARED_PREFS_KEY = "STATUS";
	
	public Audio331251_PlaylistManager() {
		super("Audio331251_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, so every broadcast helper can use it without a
		// null check.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stops any load or expansion still in progress when the service is torn down.
	 */
	@Override
	public void onDestroy() {
		// Cancel current tasks
		// Don't cancel a save operation
		if (status != PlaylistStatus.SAVING) {
			// This guard is needed because during a save the loader field holds the PlaylistLoader
			// that writes the file.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent may still be busy
	 * with an earlier one, so a cancel can take effect at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancel intent is still passed on to the queue below, but onHandleIntent has no
			// branch for it and ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
				

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Runs intents one at a time on the IntentService worker thread, so a load, expand or save
	 * never overlaps another.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// An absent extra means 86400000 ms, one day; createLoadIntent passes 0 to accept a
			// file of any age.
			final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Returns null when the file is stale, missing, unreadable, failed or cancelled;
			// loadPlaylist has already set the status for the stale, missing and unreadable cases.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancel from any source (flag, loader or an earlier builder) turns the result into
			// a CANCELLED_LOADING error, even if a playlist was read.
			if (!cancelled && (loader == null || !loader.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// Reads the shared playlist once so the whole expansion works on one instance, even if
			// another thread replaces the static field.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			// Each of the four ids must name a string array resource; an absent extra gives 0,
			// which is not a valid resource id, and getStringArray would throw.
			final int titlesIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descrsIds = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesIds = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0),
					filenamesIds = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
			 final String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so with the flag set savePlaylist is reached and
			// reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistBuilder(playlist.id,
							playlist.title);
					if (expander != null) {

						// Expand the playlist
						String[] filenames = res.getStringArray(filenamesIds),
								titles = res.getStringArray(titlesIds),
								descriptions = res.getStringArray(descrsIds),
								trackTypes = res
										.getStringArray(trackTypesIds);
						// Copies the playlist-level fields so the built playlist keeps the
						// original's metadata alongside the added tracks.
						expander.artist = playlist.artist;
						expander.album = playlist.album;
						expander.genre = playlist.genre;
						expander.imageUrl = playlist.imageUrl;
						newPlaylist = expander.addTracks(filenames, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build because a cancel request may call expander.cancel() while
			// addTracks is still running.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Broadcast result
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Passes the expanded playlist; it becomes current only in the broadcast that
				// follows.
				AudioService.onPlaylistExpanded(newPlaylist);
				broadcastPlaylistExpanded(newPlaylist);
				
				// Saving happens after the expanded broadcast, so listeners hear of the new
				// playlist before the file is written.
				if (saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and, given a null playlist or empty filename, reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	/**
	 * Reads the file through a new PlaylistLoader and returns its playlist only if it is fresh
	 * enough; otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					return null;
				
				final long playlistAge = now
						- loader.timestamp;
				// A max age of 0 or less accepts any age. With now 10000, timestamp 4000 and max
				// age 86400000, the age is 6000 and the playlist is FRESH; a timestamp later than
				// now gives a negative age and STALE.
				if (maxAgeMillis <= 0
						|| (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else
					setStatus(PlaylistStatus.STALE);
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
	 * Writes the playlist and broadcasts SAVED on success; every other path, including a null
	 * playlist or an empty filename, falls through to the error at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Save playlist
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field so onDestroy can see that this loader is saving
			// and leave it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached only when the save did not return early, so a success never also sends an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory copy and the stored copy together, so the static helpers and the
	 * broadcasts agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_SHARED_PREFS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences statusPreferences = getSharedPreferences(
				STATUS_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (statusPreferences == null)
			return;
		SharedPreferences.Editor editor = statusPreferences.edit();
		if (editor != null) {
			editor.putString(key, value.name());
			// commit writes synchronously on the worker thread, so a status read right after
			// setStatus returns sees the new value.
			editor.commit();
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum
	 * name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPreferences = context
				.getSharedPreferences(STATUS_SHARED_PREFS_NAME,
						MODE_PRIVATE);
		if (statusPreferences != null
				&& statusPreferences.contains(STATUS_SHARED_PREFS_KEY))
			result = PlaylistStatus.valueOf(statusPreferences.getString(
					STATUS_SHARED_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading, because an expansion builds a new playlist as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reports the states in which the playlist file may be written: an expansion can end in a save
	 * when asked to.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its
	 * age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio331251_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the freshness check in loadPlaylist, so any existing file is
		// loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent bedIntent = new Intent();
		bedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		bedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(bedIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bedIntent = new Intent();
		bedIntent.setAction(ACTION_BROADCAST_ERROR);
		bedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, for example NOT_FOUND versus
		// CANCELLED_LOADING, so one error action can describe every failure.
		bedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			bedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(bedIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent bedIntent = new Intent();
			bedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			bedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending because LocalBroadcastManager delivers later on the main thread,
			// and receivers read the new playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			bedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcaster.sendBroadcast(bedIntent);
		}
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent bedIntent = new Intent();
			bedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			bedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before the broadcast is queued, for the same reason as in the expanded
			// broadcast.
			currentPlaylist = playlist;
			bedIntent.putExtra(EXTRA_FILENAME, filename);
			bedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	broadcaster.sendBroadcast(bedIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent bedIntent = new Intent();
		bedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		bedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers why nothing was loaded, for example STALE or NOT_FOUND as set in
		// loadPlaylist.
		bedIntent.putExtra(EXTRA_STATUS, status.name());
		bedIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(bedIntent);
	}

}
