/*
 * Runs playlist work on a background queue: onHandleIntent takes LOAD, EXPAND and SAVE intents one
 * at a time and reads a playlist file, builds a full playlist from string-array resources, or
 * writes one out. Handling a request records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through readStatus and its helpers, and finishes
 * with a local broadcast carrying filename, playlist id or status. A CANCEL intent acts in
 * onStartCommand, before it is queued, by flagging the running tasks. The loaded or expanded
 * playlist sits in a static field that later EXPAND and SAVE requests use.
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

public class Audio328997_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives a single service instance; broadcastLoaded and broadcastExpanded set
	 * it, and EXPAND, SAVE and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark it cancelled while
	 * onHandleIntent uses it on the worker thread; savePlaylist replaces it with its own task.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set by a CANCEL intent and left set for the rest of this instance; onHandleIntent checks it
	 * after a load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept equal to the STATUS preference by setStatus; onDestroy and the not-loaded and error
	 * broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created in onCreate, so no broadcast can go out before then; its broadcasts reach only
	 * receivers inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Lets callers choose the playlist that a later EXPAND or SAVE request acts on.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio328997_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio328997_PlaylistManager() {
		super("Audio328997_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is running the file task is left alone so the write can finish; otherwise a
	 * pending or running load is marked cancelled, and an active expand is cancelled whatever the
	 * status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null) {
				if (fileTask.isPending() || fileTask.isRunning()) {
					fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while an earlier request is still running on the worker thread; the CANCEL intent is
	 * still passed to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio328997_PlaylistManager.ACTION_CANCEL.equals(action)) {
				//-- set flag to cancel task
				cancelled = true;
                //-- cancel running tasks
                if (fileTask != null) {
                	fileTask.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expandTask != null) {
                	expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the same tasks again if
                // they are still active.
                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread for one queued intent at a time; a null intent or an unknown
	 * action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio328997_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio328997_PlaylistManager.EXTRA_FILENAME);
				// Without this extra a file older than ONE_DAY is treated as stale;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(Audio328997_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio328997_PlaylistManager.ONE_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after the read returns, so a CANCEL during the read
				// still ends in CANCELLED_LOADING and no LOADED broadcast.
				final Playlist p = loadPlaylist(filename, maxAge);
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
					//-- action canceled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (p != null) {
					broadcastLoaded(p, filename);
				}else {
					// A null result covers stale, missing, unreadable and failed reads; the
					// broadcast carries the status loadPlaylist left, so receivers can tell these
					// apart.
					broadcastNotFound(filename);
				}
			}else if (Audio328997_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already set by an earlier LOAD or setCurrentPlaylist;
				// without one it ends in ERROR_EXPANDING.
				final Playlist p = currentPlaylist;
				String expandPlaylistId = null;
				if (p != null) {
					expandPlaylistId = p.id;
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Each of these four extras must name a string-array resource, because
				// getStringArray throws Resources.NotFoundException for an id that names none.
				final int filesResId = intent.getIntExtra(Audio328997_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Audio328997_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(Audio328997_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int audioTypesResId = intent.getIntExtra(Audio328997_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio328997_PlaylistManager.EXTRA_FILENAME);
				// Saving after expanding needs both the flag and a filename; a null filename
				// passes this test but savePlaylist then reports ERROR_SAVING.
				final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra(Audio328997_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist popPlaylist = null;
				// A CANCEL received before this point ends the request before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				}else if (p != null) {
					final Resources res = getResources();
					if (res != null) {
						//-- create playlist build task
						expandTask = new Playlist.PlaylistBuilder(p.id, p.title);
						if (expandTask != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] audioTypes = res.getStringArray(audioTypesResId);
							
							//-- construct playlist instance
							expandTask.author = p.author;
							expandTask.imageUrl = p.imageUrl;
							expandTask.description = p.description;
							expandTask.link = p.link;
							popPlaylist = expandTask.addTracks(files, titles, descriptions, audioTypes).build();
						}
					}
				}
				// The builder may have been cancelled from the main thread while it ran; that
				// outcome overrides any playlist it returned.
				if (expandTask != null && expandTask.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandPlaylistId);
					return;
				}
				if (popPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service and listeners are told about the expanded playlist.
					AudioService.onPlaylistExpanded(popPlaylist);
					// broadcastExpanded also replaces the static playlist, and the optional save
					// runs after it, so receivers get EXPANDED before SAVED or ERROR.
					broadcastExpanded(popPlaylist);
					if (saveExpanded) {
						savePlaylist(popPlaylist, filename);
					}
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandPlaylistId);
				}
			}else if (Audio328997_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio328997_PlaylistManager.EXTRA_FILENAME);
				// Writes whatever playlist is current; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}else if (Audio328997_PlaylistManager.ACTION_CANCEL.equals(action)) {
				//-- cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the file is
	 * fresh; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
	 * left in place.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// The clock is read before the file, so time spent reading does not add to its
				// age.
				final long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.isFailed()) {
					final long fileAge = now - fileTask.timestamp;
					// Example: with maxAge ONE_DAY (86,400,000 ms) and a file stamped 25 hours
					// ago, fileAge is 90,000,000, so the status is STALE and null is returned; a
					// timestamp in the future gives a negative age and is stale too.
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}else {
						p = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of a fresh playlist here, before onHandleIntent
						// checks for cancellation.
						AudioService.onPlaylistLoaded(p);
					}
				}
			}catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Success gives SAVED and a saved broadcast; a null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Holding the save task in fileTask, with status SAVING, is what makes onDestroy leave
			// this write running.
			fileTask = new Playlist.PlaylistLoader(p);
			if (fileTask != null) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Persisting the name under STATUS lets readStatus in any component see the same value as this
	 * field.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		putStatusPref("STATUS", value);
	}
	
	private void putStatusPref(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(Audio328997_PlaylistManager.PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(key, value.name());
				// commit writes synchronously, so a read right after setStatus already sees the
				// new value.
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Every extra key is this prefix, a dot and a name.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev704580.app802972.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + '.' + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + '.' + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + '.' + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + '.' + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + '.' + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + '.' + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + '.' + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + '.' + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + '.' + "PLAYLIST_ID";
	public static final String PREFERENCES = "com.mivorio.dev704580.app802972.Audio328997.PlaylistManager";

	/**
	 * Returns UNKNOWN until a status has been stored, otherwise maps the stored name back to the
	 * enum; it reads preferences only, so it works without a running service and reports whatever
	 * was last written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Audio328997_PlaylistManager.PREFERENCES, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				pStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return pStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Builds an explicit LOAD intent with maxAge 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Audio328997_PlaylistManager.class);
		i.putExtra(Audio328997_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio328997_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev704580.app802972.Audio328997.PlaylistManager.action";
	public static final String ACTION_LOAD = Audio328997_PlaylistManager.ACTION_PREFIX + '.' + "LOAD";
	public static final String ACTION_EXPAND = Audio328997_PlaylistManager.ACTION_PREFIX + '.' + "EXPAND";
	public static final String ACTION_SAVE = Audio328997_PlaylistManager.ACTION_PREFIX + '.' + "SAVE";
	public static final String ACTION_CANCEL = Audio328997_PlaylistManager.ACTION_PREFIX + '.' + "CANCEL";
	public static String getActionPrefix() {
		return "com.mivorio.dev704580.app802972.Audio328997.PlaylistManager.";
	}

	/**
	 * Actions sent through the local broadcaster, each with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev704580.app802972.Audio328997.PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = Audio328997_PlaylistManager.BROADCAST_PREFIX + '.' + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio328997_PlaylistManager.BROADCAST_PREFIX + '.' + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = Audio328997_PlaylistManager.BROADCAST_PREFIX + '.' + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = Audio328997_PlaylistManager.BROADCAST_PREFIX + '.' + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = Audio328997_PlaylistManager.BROADCAST_PREFIX + '.' + "ERROR";

	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, the age limit LOAD uses when no maxAge extra is given.
	 */
	private static final long ONE_DAY = 1000L * (long)60 * (long)60 * (long)24; //-- one day in milliseconds

	/**
	 * The playlist is stored as current before sending, so a receiver of the broadcast finds it
	 * through getCurrentPlaylist.
	 */
	private void broadcastLoaded(final Playlist p, final String filename) {
		if (p != null) {
			final Intent intent = new Intent();
			intent.setAction(Audio328997_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			intent.putExtra(Audio328997_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audio328997_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotFound(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio328997_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio328997_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio328997_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist p) {
		if (p != null) {
			final Intent intent = new Intent();
			intent.setAction(Audio328997_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = p;
			intent.putExtra(Audio328997_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio328997_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio328997_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Always carries the status name; filename and playlist id are added only when given, so
	 * receivers must handle either one being absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio328997_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio328997_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio328997_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio328997_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

}
