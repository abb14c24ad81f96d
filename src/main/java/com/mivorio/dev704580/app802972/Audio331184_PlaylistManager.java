/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with the shared prefix. Each
 * step records a PlaylistStatus in a volatile field and in private shared preferences under
 * "STATUS", so other components can poll it through readStatus and its helpers. A successful load
 * or expand becomes the static current playlist, which later expand and save requests read. Cancel
 * requests are caught in onStartCommand on the main thread, so they can flag the loader or builder
 * while onHandleIntent is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio331184_PlaylistManager extends IntentService {
	/**
	 * Root of every request action and, through getActionPrefix, of every broadcast action; for
	 * example, a successful load is broadcast as ACTION_PREFIX + "broadcast.PLAYLIST_LOADED".
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev704580.app802972.Audio331184.PlaylistManager.";

	// IntentService can perform, e.g. ACTION_EXPAND task
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extra keys use their own string root, not ACTION_PREFIX, so receivers of the broadcasts must
	 * match these exact strings.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS";
	/**
	 * Age limit for a loaded playlist in milliseconds; zero or negative turns the staleness check
	 * off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both are replaced per request and kept in fields so main-thread code in onStartCommand and
	 * onDestroy can cancel whichever one is in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static, so it outlives any one service instance and is shared by the whole process; set only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Once true it is never reset here, so any later load or expand handled by this instance also
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio331184_PlaylistManager() {
		super("Audio331184_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio331184_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast method depends on it; they keep results inside the
		// app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file write can finish; a load is stopped by setting
		// the loader's state directly.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super. onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000
				// ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the result because a cancelled load also returns null and
					// must be reported as cancelled, not as not loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist == null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so a receiver that calls getCurrentPlaylist sees the
						// new playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding adds tracks to the current playlist, so a load or an earlier expand
				// must already have set it.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist resultPlaylist = null;
				String playlistId = playlist.id;
				// All four resource ids must be supplied; a missing extra yields 0, which is not a
				// valid resource id.
				final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the flag is still read; savePlaylist then
				// rejects the null name and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename))? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false): false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (builder != null) {
							final String[] files = resources.getStringArray(files_res_id);
							final String[] titles = resources.getStringArray(titles_res_id);
							final String[] descriptions = resources.getStringArray(descriptions_res_id);
							final String[] types = resources.getStringArray(types_res_id);
							// The builder starts from the current playlist's arrays before
							// addTracks receives the four resource arrays.
							builder.files = playlist.files;
							builder.descriptions = playlist.descriptions;
							builder.titles = playlist.titles;
							builder.types = playlist.types;
							resultPlaylist = builder.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				// Checked after building because a cancel from the main thread can stop the
				// builder while build runs.
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (resultPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the expanded playlist before it becomes current.
					AudioService.onPlaylistExpanded(resultPlaylist);
					if (resultPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, as after a load.
						setCurrentPlaylist(resultPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// Reached only after a successful expand; every failure path above returns first.
				if (saveAfterExpanding) {
					savePlaylist(resultPlaylist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the current playlist; savePlaylist sets SAVING again and handles a null
				// playlist or filename.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only if it loaded and is fresh; otherwise returns null with the reason
	 * in status. The clock is read before loading, so load time does not count toward age. Example
	 * with the default limit of 86,400,000 ms: a file written two days ago has age 172,800,000,
	 * above the limit, so status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field, not a local, so a cancel request can reach it during load.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}

			// With a positive maximum age, older playlists (or ones dated in the future) are stale
			final long age = now - loader.timestamp;
			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Every path that does not save ends with ERROR_SAVING and an error broadcast: a null
	 * playlist, a null or empty filename, or an IOException. The save writer goes into the loader
	 * field, and onDestroy does not cancel it while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted on each change so other components polling readStatus follow progress.
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the request goes on;
				// this blocks only the worker thread.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been written. The stored value is always an enum name
	 * written by saveStatus, so valueOf can match it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev704580.app802972.Audio331184.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final String key = "STATUS";
			if (preferences.contains(key)) {
				return PlaylistStatus.valueOf(preferences.getString(key, defaultValue.name()));
			}
		}
		return defaultValue;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio331184_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age limit turns the staleness check off, so a saved playlist loads whatever its
		// timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status so receivers can tell which step failed; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
