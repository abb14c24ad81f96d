/*
 * Plays one playlist at a time with a single MediaPlayer that is released and rebuilt for every
 * track. Screens and notification buttons send action intents to onStartCommand, and bound screens
 * call the public getters and seekTo directly. Every state change goes through setState, which
 * copies it into the playlist, shows or removes the foreground notification and broadcasts it.
 * Playlists reach the service through the static loadedPlaylists map, which the playlist managers
 * fill. A play request whose playlist is not in the map first has its manager reload it, then
 * waits for the manager's broadcast.
 */
package com.mivorio.dev704580.app802972;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the screens' playlists with MediaPlayer: bundled assets, remote files and live streams.
 * The screens bind to it, command it with intents and follow it through local broadcasts. While
 * a track is loaded it runs in the foreground with an ongoing notification that commands it too.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a player
	 * with a track ready.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/**
	 * Prefix for every action, broadcast and extra name below, so each name is unique to the app.
	 */
	private static final String PACKAGE = "com.mivorio.dev704580.app802972.";
	static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
	static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
	static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
	static final String BROADCAST_STATE_CHANGED = PACKAGE + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PACKAGE + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PACKAGE + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
	static final String EXTRA_STATE = PACKAGE + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PACKAGE + "extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PACKAGE + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PACKAGE + "extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
	/**
	 * awaitPlaylist listens for this prefix followed by broadcast.PLAYLIST_LOADED,
	 * broadcast.PLAYLIST_NOT_LOADED or broadcast.ERROR.
	 */
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "audio_playback";
	/**
	 * There is one id for all playback, so each startForeground replaces the notification in
	 * place.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The newest copy of each playlist that a manager loaded or expanded, by id: a play request
	 * names its playlist by id and is played from here once its manager has loaded it.
	 */
	private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

	/**
	 * Position in milliseconds where the next track played starts when a resume is pending: a
	 * stop keeps the position of its track there, to resume it when that track is played again.
	 */
	public int startIndex;
	/**
	 * Set by stop and setAutoPlay; cleared by onPrepared once used, or when a different track is
	 * played.
	 */
	private boolean autoPlay;

	private Playlist playlist;
	/**
	 * Compared by identity with playlist items to decide whether a request resumes the paused
	 * track and whether a track change is broadcast.
	 */
	private AudioItem currentItem;
	/**
	 * Released and set to null every time playback stops or fails.
	 */
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcastManager;
	/**
	 * The one receiver waiting for a manager's report, or null; kept so that a newer request or
	 * onDestroy can unregister it.
	 */
	private BroadcastReceiver loadReceiver;

	/** A manager loaded this playlist from its file. */
	static void onPlaylistLoaded(Playlist playlist) {
		// Every access locks the map, so reads and writes from any thread see whole updates.
		synchronized (loadedPlaylists) {
			// A later copy with the same id replaces the earlier one.
			loadedPlaylists.put(playlist.id, playlist);
		}
	}

	/** A manager expanded a playlist into this one, its newest copy. */
	static void onPlaylistExpanded(Playlist playlist) {
		// Stored the same way, so a request that comes after the expansion plays the expanded
		// tracks.
		onPlaylistLoaded(playlist);
	}

	private static Playlist getLoadedPlaylist(String id) {
		synchronized (loadedPlaylists) {
			return loadedPlaylists.get(id);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android 8.0 on; low importance shows the notification
		// without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system may deliver a null intent; with no action, nothing matches and the command is
		// ignored.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause acts only while playing; during Preparing the player has not started yet.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		} else if (ACTION_NEXT.equals(action)) {
			// The playlist is told that the user skipped, as opposed to the COMPLETION reason used
			// in onCompletion; a false result leaves the current track alone.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		}
		// The system does not restart the service after killing it; a new command has to start it
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Plays the track at the request's index (the current one without an index). The paused
	 * current track resumes. A request for a playlist that is not loaded waits for it.
	 */
	private void play(Intent intent) {
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Only a request that names a different playlist switches; without an id, the current
		// playlist is played.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist loaded = getLoadedPlaylist(id);
			if (loaded == null) {
				// The request is kept and comes back through here once the manager reports.
				awaitPlaylist(intent, id);
				return;
			}
			setPlaylist(loaded);
		}
		if (playlist == null) {
			return;
		}
		// Example: a request without EXTRA_TRACK_INDEX while paused takes getCurrentIndex(), whose
		// item is currentItem, so the player resumes where it paused instead of reloading.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		if (state == PlaybackState.Paused && playlist.getItem(index) == currentItem) {
			player.start();
			setState(PlaybackState.Playing);
		} else if (playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	/**
	 * The screen that sent the request may be gone, and its playlist with it: the request's load
	 * intent has the playlist's manager load it again, and the request is played once the
	 * manager reports.
	 */
	private void awaitPlaylist(final Intent request, final String id) {
		String prefix = request.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		PendingIntent load = request.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (prefix == null || load == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// A newer request replaces an older one that is still waiting, so only the last one is
		// played.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The first of the three broadcasts ends the wait, whichever it is.
				broadcastManager.unregisterReceiver(this);
				loadReceiver = null;
				if (getLoadedPlaylist(id) != null) {
					play(request);
				} else {
					broadcastError(getString(R.string.error_no_playlist));
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		// Filters matching needs this: a broadcast that carries the default category would not
		// match a filter without it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is sent, so a report that arrives at once is not missed.
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			broadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/** Loads the playlist's current track into a new player, which starts it once prepared. */
	private void playCurrent() {
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			return;
		}
		// The old track's player is released before a new one is made, so two tracks never play
		// together.
		releasePlayer();
		// Playing the same item again keeps autoPlay, so a stopped track resumes at startIndex.
		if (item != currentItem) {
			// A pending resume belongs to the track that was stopped.
			autoPlay = false;
			currentItem = item;
			broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		}
		// Example: a track with an empty title shows its uri.
		nowPlayingText = item.title != null && !item.title.isEmpty() ? item.title : item.uri;
		broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			// Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; without a
			// folder, "a.mp3".
			if (item.type == AudioItem.Type.ASSET) {
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(
						folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer keeps its own hold on the data after setDataSource, so the
					// descriptor can be closed at once.
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			// Preparation runs in the background; onPrepared then starts the track, or onError
			// reports a failure.
			player.prepareAsync();
			setState(PlaybackState.Preparing);
		} catch (IOException | RuntimeException e) {
			// A missing asset or a rejected uri stops playback with an error instead of leaving it
			// in Preparing.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Example: a track that was stopped at 42000 ms and is played again starts at 42000.
		if (autoPlay) {
			mp.seekTo(startIndex);
		}
		// Cleared so that the next track starts from the beginning.
		autoPlay = false;
		startIndex = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the playlist gives no next track, playback stops and the service ends.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETION)) {
			playCurrent();
		} else {
			releasePlayer();
			setState(PlaybackState.Stopped);
			stopSelf();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the playlist.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
				.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	/** The current track can't be played: playback stops and the screens are told why. */
	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// nowPlayingText still names the failed track, so the message names it.
		broadcastError(getString(R.string.unable_to_play, nowPlayingText));
	}

	/** Stops playback, keeping the position of a track that has one for a later resume. */
	private void stop() {
		// Live streams have no position to return to, and without a loaded track there is none to
		// read.
		if (hasTrack() && !currentItem.type.isLiveStream()) {
			// Read before releasePlayer, which throws away the player and its position.
			startIndex = player.getCurrentPosition();
			autoPlay = true;
		}
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		// The state is set before the notification is built, because buildNotification reads it to
		// choose the play or pause button.
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// Stopped removes the notification; every other state shows it again, rebuilt for the
		// current state and text.
		if (newState == PlaybackState.Stopped) {
			stopForeground(true);
		} else {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
	}

	private void broadcastError(String message) {
		broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	/** The now-playing text with previous, play or pause, next and stop, and the screen to open. */
	private Notification buildNotification() {
		// When paused, the middle button sends ACTION_PLAY, which resumes the current track.
		boolean paused = state == PlaybackState.Paused;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setOngoing(true)
				.setShowWhen(false)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), command(ACTION_PREVIOUS))
				.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
						getString(paused ? R.string.play : R.string.pause), command(paused ? ACTION_PLAY : ACTION_PAUSE))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.next), command(ACTION_NEXT))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), command(ACTION_STOP));
		// A tap opens the screen that owns the playlist, marked as coming from the notification;
		// without an owner, a tap opens nothing.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, pendingIntentFlags()));
		}
		return builder.build();
	}

	private PendingIntent command(String action) {
		// Each action gets its own request code from its hash, so the five commands don't replace
		// one another.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
				pendingIntentFlags());
	}

	private static int pendingIntentFlags() {
		// FLAG_IMMUTABLE exists from Android 6.0 on; FLAG_UPDATE_CURRENT refreshes a PendingIntent
		// that already exists.
		return PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Replaces the playlist without touching the player, so the track now playing goes on.
		this.playlist = playlist;
	}

	/** Whether the next track played resumes at startIndex. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded in the player: it is playing or paused. */
	public boolean hasTrack() {
		// Preparing does not count: the player exists but has no track ready.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** The track is played from the network rather than from the app. */
	public boolean isStreaming() {
		// Every type other than ASSET counts, remote files as well as live streams.
		return currentItem != null && currentItem.type != AudioItem.Type.ASSET;
	}

	/** The track last played or loaded. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Position in milliseconds, or -1 without a loaded track. */
	public int getCurrentPosition() {
		// hasTrack ensures that a player exists before it is read.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** Duration in milliseconds, or -1 without a loaded track or for a live stream. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		// Ignored when no track is loaded; onSeekComplete broadcasts where the seek landed.
		if (hasTrack()) {
			player.seekTo(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist, the mode is dropped.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}
}
