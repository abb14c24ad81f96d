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
 * ====================================================================================================
 * Loads, expands and saves playlists in the background so that the UI can remain responsive.
 */

public class Audio331169_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is built from this prefix, so changing it also changes what
	 * receivers must listen for.
	 */
	public static final String ACTION_PREFIX  = "com.mivorio.dev704580.app802972.Audio331169.PlaylistManager.";

	public static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";   // Loads a playlist from file
	public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND"; // Expands the currently loaded playlist
	public static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";   // Save a playlist to file
	/**
	 * ACTION_CANCEL is intercepted in onStartCommand, so it takes effect while other intents are
	 * still queued.
	 */
	public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL"; // Cancel a pending ACTION_LOAD or ACTION_EXPAND request

	public static final String BROADCAST_PREFIX               = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED      = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED       = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR                = BROADCAST_PREFIX + "ERROR";

	/**
	 * The extra prefix has no "Audio331169" part, unlike the action and broadcast prefixes;
	 * senders and readers must use these constants.
	 */
	public static final String EXTRA_PREFIX                    = "com.mivorio.dev704580.app802972.PlaylistManager.extra.";
	public static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
	/**
	 * Maximum age to automatically accept a loaded playlist. Set to zero to disable the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * When expanding a playlist, these resource ids give the arrays of file names,
	 * titles, descriptions, and track types of the playlist items.
	 */
	public static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * This preferences file is shared by setStatus and readStatus, so activities can read the
	 * status while the service is not running.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev704580.app802972.Audio331169.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Holds the active playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Sends local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Loads and saves files.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Builds expanded playlists.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Status indicates what is currently being done or was recently finished. Provides feedback for
	 * the UI.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Set to {@code true} once onStartCommand() has received a cancellation request.
	 */
	private volatile boolean cancelled;

	// =================================================================================================
	// Public methods used by this and other classes
	// =================================================================================================

	public Audio331169_PlaylistManager()
	{
		// The worker thread name is only a label; intents are still handled one at a time on that
		// single thread.
		super("Audio331169_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Null is a valid value for {@code playlist}.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * May be {@code null}.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// =================================================================================================
	// Service lifecycle functions
	// =================================================================================================

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Broadcast manager used for sending local broadcasts to activities.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save keeps running past onDestroy so the file is not left half written; a load in progress
	 * is marked cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// A running save is left alone; a running load or expansion is cancelled.

		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
			{
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}

		// The expansion builder is cancelled whatever the status is, even during a save.
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			// Cancels a running expansion.
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before queuing, so the cancelled flag and the cancel calls reach
	 * work that is already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancellation requests are handled here so that they do not wait in the intent queue
		// behind the work they are meant to cancel.

		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Doesn't stop queued actions, those will have to check the cancelled flag

			cancelled = true;

			// Only the current loader and builder are flagged; a later load or expansion creates
			// fresh ones, and only the cancelled field stops queued work.
			if (playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}

			// The cancel intent is still passed to super and queued; onHandleIntent ignores it.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// Loads the playlist file and broadcasts the result.
				final String filename;
				final long maxAgeInMillis;
				final Playlist playlist;

				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day (86400000 ms = 24 * 60 * 60 * 1000);
				// createLoadIntent passes 0, which turns the age check off.
				maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A missing or empty name is reported as an error without touching the disk.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist sets the FRESH, STALE, NOT_FOUND or ERROR_LOADING status
					// itself; a null result is reported below as not loaded.
					playlist = loadPlaylist(filename, maxAgeInMillis);

					// Report a cancellation requested while loading.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					// Send a broadcast with a handle to the playlist so that other activities can use
					// it.
					else if (playlist != null)
					{
						broadcastLoaded(playlist, filename);
					}

					else
					{
						broadcastNotLoaded(filename);
					}
				}
			}

			else if (ACTION_EXPAND.equals(action))
			{
				// Expands the playlist in the background.

				setStatus(PlaylistStatus.EXPANDING);

				final Resources appRes;
				String[] fileNames;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist resultingPlaylist;
				final Playlist currentPlaylist;
				final String currentPlaylistId;
				final String savedFilename;
				final int filesResourceId;
				final int titlesResourceId;
				final int descResourceId;
				final int trackTypesResourceId;
				final boolean saveAfterExpanding;

				// The static field is read once into a local so that a broadcast that swaps
				// currentPlaylist partway does not affect this expansion.
				currentPlaylist = Audio331169_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				currentPlaylistId = currentPlaylist.id;

				// A resource id of 0 makes getStringArray throw Resources.NotFoundException, so
				// callers must pass all four ids.
				filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				savedFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				saveAfterExpanding = !("".equals(savedFilename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				resultingPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				else
				{
					// Expands the current playlist using the resource arrays.
					appRes = getResources();

					if (appRes != null)
					{
						// Create a new playlist to copy the expanded one into.
						playlistBuilder =
								new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						// The builder was assigned in the line above, so it is not null here.
						if (playlistBuilder != null)
						{
							fileNames = appRes.getStringArray(filesResourceId);
							titles = appRes.getStringArray(titlesResourceId);
							descriptions = appRes.getStringArray(descResourceId);
							trackTypes = appRes.getStringArray(trackTypesResourceId);

							// Copies the original playlist's properties.
							playlistBuilder.artist = currentPlaylist.artist;
							playlistBuilder.imageUrl = currentPlaylist.imageUrl;
							playlistBuilder.album = currentPlaylist.album;
							playlistBuilder.genre = currentPlaylist.genre;

							// Build the expanded playlist
							resultingPlaylist = playlistBuilder.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If the result is null then an error occurred.
				if (playlistBuilder != null && playlistBuilder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (resultingPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service, listeners and the static field all get the expanded
					// playlist.
					AudioService.onPlaylistExpanded(resultingPlaylist);
					broadcastExpanded(resultingPlaylist);

					// The save runs only after the EXPANDED broadcast, and status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(resultingPlaylist, savedFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when this intent reaches the front of the
				// queue, not when it was sent.
				savePlaylist(
						Audio331169_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand().
			}
		}
	}

	// =================================================================================================
	// Private methods
	// =================================================================================================

	/**
	 * Loads a playlist from file. Rejects the file if it is older than {@code maxAgeInMillis}. Sets
	 * error status if anything goes wrong.
	 */
	private Playlist loadPlaylist(String filename, long  maxAgeInMillis)
	{
		Playlist playlist        = null;
		long        beforeTimeMillis;
		long        timeStampAge;

		// Replaces the loader so that onDestroy and ACTION_CANCEL flag this load rather than an
		// older one.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				beforeTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// If stopped, then return null to leave it up to the caller to determine the
				// next action.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					// Only use the file if it's not too old.
					timeStampAge = beforeTimeMillis - playlistStore.timestamp;
					// A negative age means the file timestamp is after the start of the load, for
					// example after a clock change, and it is treated as stale.
					if (maxAgeInMillis > 0
							&& (timeStampAge < 0 || timeStampAge > maxAgeInMillis))
					{
						// The file is too old to use.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Builds the playlist from the loaded file and hands it to the audio service.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Saves the provided playlist. Sends an error broadcast if something goes wrong.
	 * {@code playlist} may be {@code null}.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Empty input gives ERROR_SAVING and an error broadcast; filename may be null in that
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// While saving, playlistStore holds this save's loader; onDestroy skips it only while
			// the status is still SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Every status change is written synchronously to preferences, so each one costs a disk write
	 * on the worker thread.
	 */
	private void setStatus(PlaylistStatus status_)
	{
		this.status = status_;
		writeStatusPref(PREF_STATUS, status_);
	}

	private void writeStatusPref(String field_name, PlaylistStatus value)
	{
		SharedPreferences           prefs_        = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;

		if (prefs_ != null)
		{
			editor = prefs_.edit();
			if (editor != null)
			{
				editor.putString(field_name, value.name());
				// commit() blocks until the write is done, so a read straight afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper app)
	{
		SharedPreferences prefs;
		PlaylistStatus    playlistStatus = PlaylistStatus.UNKNOWN;

		prefs = app.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
		{
			String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if a stored name no longer matches a
			// PlaylistStatus constant, for example after a rename.
			playlistStatus = PlaylistStatus.valueOf(statusString);
		}

		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper app)
	{
		return readStatus(app) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper app)
	{
		final PlaylistStatus status;
		status = readStatus(app);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper app)
	{
		final PlaylistStatus status;
		status = readStatus(app);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that instructs the manager to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio331169_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);

		// A max age of zero disables the age check, so the loaded file is always used.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// =================================================================================================
	// Broadcast methods
	// =================================================================================================

	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String playlistFilename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as a name string; receivers can turn it back with
		// PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (playlistFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The static current playlist is set before the broadcast goes out, so receivers can
			// fetch it with getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String playlistFilename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFilename);

		broadcastManager.sendBroadcast(intent);
	}
}
