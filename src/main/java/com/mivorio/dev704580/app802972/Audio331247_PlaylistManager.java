/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. A load reads a saved playlist
 * through Playlist.PlaylistLoader and rejects it as stale when it is older than the allowed age.
 * An expand rebuilds the static current playlist from four string-array resources, and a save
 * writes the current playlist to a file. Each outcome is recorded as a PlaylistStatus, both in a
 * field and in private shared preferences, so other components can query it through the static
 * helpers. A cancel request is acted on in onStartCommand on the main thread, ahead of queued
 * work, by setting a flag and cancelling the current loader and expander.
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

public class Audio331247_PlaylistManager extends IntentService {
	private static final String LOAD_PLAYLIST_ACTION = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST_ACTION = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST_ACTION = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.action.SAVE";
	private static final String CANCEL_PLAYLIST_MANAGER_ACTION = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String SHARED_PREFS_NAME = "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager";
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	/**
	 * Returns the prefix shared by every action and broadcast string above, so receivers can match
	 * on it; the extra keys use a different prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev704580.app802972.Audio331247.PlaylistManager.";
	}
	
	/**
	 * Written on the worker thread and read in main-thread callbacks such as onDestroy, hence
	 * volatile; setStatus mirrors it into shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; onDestroy and a cancel request set its state to stop a
	 * load in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared, so any load or expand this service instance
	 * handles afterwards reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate; every broadcast goes through it and stays inside this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single service instance; set after a successful load or expand and
	 * used as the source for expand and save.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio331247_PlaylistManager() {
		super("Audio331247_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If we're killed when not saving, kill a load or expansion that's in progress
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread before the intent joins the worker queue, so a cancel takes
	    // effect while earlier work is still running instead of waiting its turn.
	    if (intent != null) {
	        final String action = intent.getAction();
	
	        if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
	        	cancelled = true;
	        	if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
	    }

	    // Every intent, a cancel included, is still queued for onHandleIntent, where the cancel
	    // branch does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms, that is 24 hours, when the extra is absent;
				// createLoadIntent sends 0, which turns the age check off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				
				// A null or empty filename fails at once with ERROR_LOADING, and no load is
				// attempted.
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillis);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Checked after the load returns, so a cancel that arrives mid-load discards the
				// result even when loadPlaylist already set FRESH.
				if (cancelled || (loader != null && loader.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						// Notify listeners when the playlist is ready
						if (playlist != null) {
							// Sending a broadcast to the activities
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Broadcast that the playlist wasn't loaded
						// Sending a broadcast to the activities
						Intent broadcastIntent = new Intent();
						// The status sent is whatever loadPlaylist left: NOT_FOUND, STALE,
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistID = srcPlaylist.id;
				// Each id is 0 when its extra is missing, and Resources.getStringArray throws
				// Resources.NotFoundException for an id that does not exist, so callers must pass
				// all four.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String cachePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename rules out saving; a null one still honours the flag, and
				// savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(cachePlaylistFilename)
						? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				}
				else if (srcPlaylist != null) {
					// Expand the playlist
					Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the source id and title and copies artist,
						// genre, album and year, while its tracks come from the resource arrays.
						expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander; 
							builder.artist = srcPlaylist.artist;
							builder.genre = srcPlaylist.genre;
							builder.album = srcPlaylist.album;
							builder.year = srcPlaylist.year;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during the build takes precedence over a non-null result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast, and currentPlaylist is replaced
					// so that a later save writes the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					
					// Notify listeners when the playlist is ready
					if (playlist != null) {
						// Sending a broadcast to the activities
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding)
						savePlaylist(playlist, cachePlaylistFilename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				// Saves whatever currentPlaylist holds when this intent is handled; a null
				// playlist or an empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String cachePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, cachePlaylistFilename);
			} else if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
				// The cancellation logic is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Context context = this;
		Playlist playlist = null;
		long now;

		// Kept in the field so a cancel or onDestroy on the main thread can mark it cancelled
		// while the load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				now = System.currentTimeMillis();
				loader.load(context, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age is 90000000, which is over the limit, so the status is STALE and null is
					// returned; a timestamp later than now gives a negative age and is STALE too;
					// maxAgeMillis 0 skips both tests.
					long age = now - loader.timestamp;

					// If the playlist is older than desired (and staling is being tested for) mark the playlist STALE,
					// else load it
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(context);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other I/O failures.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String cachePlaylistFilename) {
		boolean ok = false;
		// A null playlist, a null filename or an empty filename skips straight to the error branch
		// below.
		if (playlist != null && cachePlaylistFilename != null && !"".equals(cachePlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Installing this loader while the status is SAVING keeps onDestroy from cancelling
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, cachePlaylistFilename);
					ok = true;

					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(cachePlaylistFilename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
				return;
		}

		// Also reached when save throws IOException, since ok is set only after save returns.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(cachePlaylistFilename, null);
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		status = value;
		// commit writes synchronously, so the stored value is current before the next step
		// broadcasts or another component reads it.
		saveStatus(STATUS_PREFERENCE_KEY, value);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status and falls back to UNKNOWN when none was written; the value outlives
	 * the service, so after the process dies it can still read LOADING or EXPANDING.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFERENCE_KEY))
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio331247_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so any file that is read successfully is
		// accepted.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    
		return loadIntent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * @param filename May be <code>null</code> if not needed in the broadcast
	 * @param playlistID May be <code>null</code> if not needed in the broadcast
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set it before calling.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
