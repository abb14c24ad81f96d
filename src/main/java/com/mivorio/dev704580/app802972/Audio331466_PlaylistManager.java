/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * through local broadcasts. Each status change is also stored in shared preferences, so other
 * components can poll it through readStatus and the isXxx helpers. A loaded or expanded Playlist
 * is passed on through the static currentPlaylist field rather than the intent, so a receiver of
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED reads it with getCurrentPlaylist. EXPAND builds on
 * currentPlaylist, so a LOAD or setCurrentPlaylist must come first. CANCEL arrives on the main
 * thread and flags the worker's state, which the worker checks after each stage.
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

public class Audio331466_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by setStatus; it is mirrored to preferences and sent as the STATUS extra in
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and read in onDestroy and onStartCommand on the main thread,
	 * hence volatile; savePlaylist also replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set only by the CANCEL action; the worker checks it after loading and before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Shared handoff slot between this service and its callers; it is replaced on every successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;

	public Audio331466_PlaylistManager() {
		super("Audio331466_PlaylistManager");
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
		broadcastManager = LocalBroadcastManager.getInstance(this);	
	}
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// don't cancel saving
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
			if ("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
        // The CANCEL intent is still queued by the superclass; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if ("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long expiryTime = intent.getLongExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// Without a filename, the error broadcast carries only the status, because
				// broadcastError drops a null filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, expiryTime);
					// Cancellation wins even if loadPlaylist returned a playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {	
							Intent i = new Intent();
							i.setAction("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// the playlist itself is handed over through the static field, not the intent
							Audio331466_PlaylistManager.currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        broadcastManager.sendBroadcast(i);						
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", filename);		
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Snapshot, so a concurrent setCurrentPlaylist cannot change which playlist is
				// expanded.
				Playlist loadedPlaylist = Audio331466_PlaylistManager.currentPlaylist;
				if (loadedPlaylist != null) {
					final String playlistId = loadedPlaylist.id;
					// All four ids default to 0, which is never a valid resource id, so
					// getStringArray below would throw unless the caller supplies each one.
					final int filesResId = intent.getIntExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename does not, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean writeFile = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder keeps the loaded playlist's id and title, and the four
							// source fields are copied across before the tracks are added.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								final String[] filesArray = res.getStringArray(filesResId);
								final String[] titlesArray = res.getStringArray(titlesResId);
								final String[] descriptionsArray =  res.getStringArray(descriptionsResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesResId);
								expander.mediaSource = loadedPlaylist.mediaSource;
								expander.titleSource = loadedPlaylist.titleSource;
								expander.descriptionSource = loadedPlaylist.descriptionSource;
								expander.typeSource = loadedPlaylist.typeSource;
								playlist = expander
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
					// A cancel during building takes precedence over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This is handed the expanded playlist, which only reaches currentPlaylist
						// below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// announce the expanded playlist
							Intent i = new Intent();
							i.setAction("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							Audio331466_PlaylistManager.currentPlaylist = playlist;
							i.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID", playlist.id);		
							broadcastManager.sendBroadcast(i);
						}
						// Saving happens after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (writeFile) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No loaded playlist, so the error broadcast carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Returns a playlist only when it is fresh, and also notifies AudioService before the caller
	 * publishes it in currentPlaylist. Every other outcome returns null with the reason left in
	 * status.
	 */
	private Playlist loadPlaylist(final String filename, final long expiryTime) {
		Playlist retval = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
				if (!(loader.isCancelled() || loader.isFailed())) {
					long age = now - loader.timestamp;
					// An expiryTime of 0 or less disables the check. Example with the one-day
					// limit: now=100000000 and timestamp=10000000 give age 90000000 > 86400000, so
					// STALE; a timestamp after now gives a negative age, also STALE.
					if (expiryTime > 0 && (age < 0 || age > expiryTime)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retval);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
                ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retval;
	}
	
	
	/**
	 * Rejects a null playlist or a null or empty filename straight to ERROR_SAVING. Only a
	 * successful save returns early and broadcasts SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets onDestroy see this save through loader.isRunning().
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// An IOException here falls through to the ERROR_SAVING path below.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
                ioe.printStackTrace();
            }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Shared prefix of this service's action and broadcast names.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev704580.app802972.Audio331466" + ".PlaylistManager.";
	}
	
        
	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Returns UNKNOWN until this service has stored a status at least once.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;		
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * A max age of 0 switches off the expiry check in loadPlaylist, so any stored playlist is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.action.LOAD", null, context, Audio331466_PlaylistManager.class);
		i.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * The status is always included; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev704580.app802972.Audio331466.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev704580.app802972.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}

}
