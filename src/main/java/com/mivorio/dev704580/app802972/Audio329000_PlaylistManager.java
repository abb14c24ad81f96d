/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners in the same process through LocalBroadcastManager. Every
 * phase change goes through setStatus, which sets the volatile status field and also commits the
 * status name to private SharedPreferences, so the static readStatus helpers can check progress
 * from any ContextWrapper. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which the expand and save requests then read. Cancel intents are acted on in onStartCommand on
 * the main thread, where they flag the worker and its current loader or builder.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio329000_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives this service instance; IntentService stops itself once its
	 * queue is empty, and a later instance in the same process still sees the last loaded or
	 * expanded playlist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Never reset on this instance, so once a cancel arrives, every later load or expand handled
	 * by the same instance ends with a cancelled status.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio329000_PlaylistManager() {
		super("Audio329000_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is left untouched;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A null or empty filename skips loading and broadcasts ERROR_LOADING with that
				// filename.
				final String filename = intent.getStringExtra(FILENAME);
				// defaults to one day
				final long maxPlaylistAgeMillisec = intent.getLongExtra(MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxPlaylistAgeMillisec);
					// Cancellation is checked only after the load returns; a builder left over
					// from an earlier expand on this instance counts too.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist means stale, not found, an IO error, or a failed load that left
				// the status at LOADING; the not-loaded broadcast carries whichever status name
				// applies.
				if (playlist != null) {
					if (playlist != null) {
						Intent message = new Intent();
						message.setAction(PLAYLIST_LOADED_ACTION);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist already
						// see the new playlist.
						currentPlaylist = playlist;
						message.putExtra(FILENAME, filename);
						message.putExtra(PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(message);
					}
				} else {
					Intent message = new Intent();
					message.setAction(PLAYLIST_NOT_LOADED_ACTION);
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra(STATUS_NAME, status.name());
					message.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(message);
				}
			} else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				boolean savePlaylist = false;
				String filename = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Missing extras default to 0 and are passed as is to getStringArray, which
					// throws Resources.NotFoundException for an id it cannot find, so all four ids
					// must be supplied.
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(FILENAME);
					// A null filename still reads the save flag, since "".equals(null) is false;
					// savePlaylist then rejects the null name with ERROR_SAVING. An empty filename
					// never saves.
					if (!"".equals(filename))
						savePlaylist = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes id and title; the remaining metadata is copied
							// from the current playlist and the tracks come from the four resource
							// arrays.
							playlistExpander = new Playlist.PlaylistBuilder(
									playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.genre = playlist.genre;
								playlistExpander.createdAt = playlist.createdAt;

								expandedPlaylist = playlistExpander.addTracks(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// A cancel from the main thread can land while the build runs, so the builder is
				// checked again after build returns.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The listener is told about the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent message = new Intent();
						message.setAction(PLAYLIST_EXPANDED_ACTION);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist means a later SAVE request writes the expanded
						// version.
						currentPlaylist = expandedPlaylist;
						message.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(message);
					}
					// Saving runs on the same worker thread after the expanded broadcast, moving
					// the status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (savePlaylist)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (SAVE_PLAYLIST_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// With no current playlist, savePlaylist ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (CANCEL_PLAYLIST_MANAGER_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Age is now minus the file's timestamp, with now taken before the load so load time is not
	 * counted. With maxPlaylistAge 86,400,000 and a file saved 90,000,000 ms ago, the age exceeds
	 * the limit, the status becomes STALE and null is returned. A timestamp in the future gives a
	 * negative age and is also stale; a max age of 0 skips the check.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A load that ends cancelled or failed without throwing leaves the status at
				// LOADING and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge >
							maxPlaylistAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Null playlist, null or empty filename, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast; only a successful save returns early. The loader is kept in the
	 * field so onDestroy can recognise the save in progress.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first, then commit writes the preference synchronously, so readStatus
	 * called right after sees the new value.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(STATUS, value);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PlaylistManager_SP,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctxWrapper.getSharedPreferences(PlaylistManager_SP,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			String strStatus = sp.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted status rather than the service field, so they work from components
	 * that hold no reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the file
	 * however old it is; the one-day default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadPlaylistIntent = new Intent(LOAD_PLAYLIST_ACTION, null, context,
				Audio329000_PlaylistManager.class);
		loadPlaylistIntent.putExtra(FILENAME, filename);
		loadPlaylistIntent.putExtra(MAX_AGE_MILLISECS, 0L);
		return loadPlaylistIntent;
	}

	private void broadcastSaved(String filename) {
		Intent message = new Intent();
		message.setAction(PLAYLIST_SAVED_ACTION);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(message);
	}

	/**
	 * The current status name lets receivers tell a cancel from a failure; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(PLAYLIST_ERROR_ACTION);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra(STATUS_NAME, status.name());
		if (filename != null)
			message.putExtra(FILENAME, filename);
		if (playlistId != null)
			message.putExtra(PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(message);
	}

	/**
	 * Preference file name and key shared by saveStatus and readStatus.
	 */
	final static String PlaylistManager_SP = "com.mivorio.dev704580.app802972.Audio329000.PlaylistManager";
	final static String STATUS = "STATUS";

	private final static String PACKAGE_PREFIX = "com.mivorio.dev704580.app802972.Audio329000.PlaylistManager.";
	private final static String LOAD_PLAYLIST_ACTION = PACKAGE_PREFIX +
			"action.LOAD";
	private final static String EXPAND_PLAYLIST_ACTION = PACKAGE_PREFIX +
			"action.EXPAND";
	private final static String SAVE_PLAYLIST_ACTION = PACKAGE_PREFIX + "action.SAVE";
	private final static String CANCEL_PLAYLIST_MANAGER_ACTION = PACKAGE_PREFIX +
			"action.CANCEL";

	/**
	 * Both the request actions and the broadcast actions below start with this prefix; the extra
	 * keys use a different one.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	final static String FILENAME = "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra." +
			"FILENAME";
	final static String MAX_AGE_MILLISECS = "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra." +
			"MAX_AGE_MILLISECS";
	final static String PLAYLIST_ID = "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra." +
			"PLAYLIST_ID";
	final static String STATUS_NAME = "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra." +
			"STATUS";
	final static String SAVE_AFTER_EXPANDING = "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra." +
			"SAVE_AFTER_EXPANDING";
	final static String FILES_RES_ID = "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra." +
			"FILES_RES_ID";
	final static String TITLES_RES_ID = "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra." +
			"TITLES_RES_ID";
	final static String DESCRIPTIONS_RES_ID = "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra." +
			"DESCRIPTIONS_RES_ID";
	final static String TRACK_TYPES_RES_ID = "com.mivorio.dev704580.app802972" + ".PlaylistManager.extra." +
			"TRACK_TYPES_RES_ID";

	final static String PLAYLIST_LOADED_ACTION = "com.mivorio.dev704580.app802972" + ".Audio329000." +
			"PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev704580.app802972" + ".Audio329000." +
			"PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev704580.app802972" + ".Audio329000." +
			"PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String PLAYLIST_SAVED_ACTION = "com.mivorio.dev704580.app802972" + ".Audio329000." +
			"PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String PLAYLIST_ERROR_ACTION = "com.mivorio.dev704580.app802972" + ".Audio329000." +
			"PlaylistManager.broadcast.ERROR";
}
