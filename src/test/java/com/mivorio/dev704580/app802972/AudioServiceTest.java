/*
 * Exercises AudioService the way a bound screen would: setUp binds it once, and tests hand
 * commands straight to onStartCommand, then check both its getters and the local broadcasts it
 * sends. A MediaInfo provider makes every source last ten seconds and makes one remote address
 * fail after one second, so tests move time forward on the main looper instead of waiting. A
 * single receiver appends every broadcast to one list, and take filters that list by action
 * without clearing it. For that reason, tests clear it before any phase whose broadcasts they
 * count.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** AudioService driven as the screens drive it: bound, commanded by intents, followed by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Shared by the service's action, broadcast and extra names; the trailing dot lets a suffix
	 * such as "extra.STATE" be appended directly.
	 */
	private static final String PACKAGE = "com.mivorio.dev704580.app802972.";
	/**
	 * Track length in milliseconds given to every source by the provider in setUp; complete() runs
	 * the clock 100 ms past it.
	 */
	private static final int DURATION = 10000;
	/** A source the decoder gives up on one second in. */
	private static final String UNPLAYABLE = "http://127.0.0.1/unplayable";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled in delivery order by the receiver registered in setUp and read by take.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private AudioService service;

	@Before
	public void setUp() {
		// Every data source gets a 10000 ms MediaInfo; only the UNPLAYABLE address also schedules
		// MEDIA_ERROR_UNKNOWN at 1000 ms, which a two-second idle passes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
			if (source.equals(DataSource.toDataSource(UNPLAYABLE))) {
				info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
			return info;
		});
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
				"TRACK_CHANGED", "ERROR"}) {
			filter.addAction(PACKAGE + "broadcast." + name);
		}
		// Every category an intent carries must appear in the filter, so this lets broadcasts that
		// carry CATEGORY_DEFAULT still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		Intent bind = new Intent(PACKAGE + "audio.action.START", null, context, AudioService.class);
		// create() runs onCreate only; no onStartCommand has run yet.
		AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
		// Tests talk to the service that the binder's serviceReference holds, the same object a
		// bound screen reaches, rather than to the built instance.
		service = (AudioService)((ServiceBinder<?>)created.onBind(bind)).serviceReference.get();
	}

	private static Playlist playlist(String id, String... files) {
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Track " + (i + 1);
			types[i] = files[i].startsWith("http") ? "REMOTE" : "ASSET";
		}
		return new Playlist.PlaylistBuilder(id, "Test").addTracks(files, titles, titles, types).build();
	}

	/** Delivers a command as startService does, then lets the main thread run. */
	private void send(String action) {
		send(new Intent(action, null, context, AudioService.class));
	}

	private void send(Intent intent) {
		// Flags 0 and start id 1 as for a first start; idling with zero duration then runs the
		// work the command posted, without moving the clock.
		service.onStartCommand(intent, 0, 1);
		idle(Duration.ZERO);
	}

	/** A screen's play request: its list handed over, from the start of the picked track. */
	private void play(Playlist list, int index) {
		service.setPlaylist(list);
		// Reset before every request, so repeated play() calls in one test start from the same
		// settings.
		service.startIndex = 0;
		service.setAutoPlay(false);
		send(new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(PACKAGE + "extra.TRACK_INDEX", index).putExtra(PACKAGE + "extra.PLAYER_TYPE", 0));
	}

	private static void idle(Duration duration) {
		// Advances the paused main looper's clock by duration and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Plays on past the end of the current track. */
	private static void complete() {
		// 10100 ms, which is 100 past the track's end, so the completion and whatever it starts
		// have run.
		idle(Duration.ofMillis(DURATION + 100));
	}

	/** The broadcasts of one action since the last call, as their extra's values. */
	private List<Object> take(String name, String extra) {
		// Returns the named extra of each collected broadcast with the given action, in order; a
		// broadcast without extras adds null, so the list's size still counts every broadcast.
		List<Object> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PACKAGE + "broadcast." + name)) {
				values.add(intent.getExtras() != null ? intent.getExtras().get(PACKAGE + "extra." + extra) : null);
			}
		}
		return values;
	}

	@Test
	public void playsPausesResumesSeeksMovesAndStops() {
		Playlist list = playlist("two", "track1.wav", "track2.wav");
		play(list, 0);
		assertEquals(Arrays.asList("Preparing", "Playing"), take("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("Track 1"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(1, take("TRACK_CHANGED", "STATE").size());
		assertSame(list.getItem(0), service.getCurrentItem());
		assertEquals(DURATION, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, list.playerState);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Track 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(4, notification.actions.length);

		// Two seconds of playback, so the pause lands at 2000 ms or later.
		idle(Duration.ofSeconds(2));
		send(service.getPauseAction());
		assertTrue(service.isPaused());
		int pausedAt = service.getCurrentPosition();
		assertTrue(pausedAt >= 2000);
		idle(Duration.ofSeconds(2));
		// The position must not move while paused, even as the clock runs.
		assertEquals(pausedAt, service.getCurrentPosition());
		// A second play request for the paused track resumes it at pausedAt instead of restarting
		// it.
		play(list, 0);
		assertTrue(service.isPlaying());
		assertEquals(pausedAt, service.getCurrentPosition());

		broadcasts.clear();
		// Called directly rather than through an intent, so the looper is idled by hand to deliver
		// POSITION_CHANGED.
		service.seekTo(5000);
		idle(Duration.ZERO);
		assertEquals(Arrays.asList(5000), take("POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals(5000, service.getCurrentPosition());

		send(service.getNextAction());
		assertSame(list.getItem(1), service.getCurrentItem());
		assertEquals(1, list.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("Track 2", service.getNowPlayingText());
		send(service.getPreviousAction());
		assertSame(list.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// Previous starts track 1 again, so three seconds here puts it at the 3000 ms that the
		// resume at the end expects.
		idle(Duration.ofSeconds(3));
		broadcasts.clear();
		send(service.getStopAction());
		assertEquals(Arrays.asList("Stopped"), take("STATE_CHANGED", "STATE"));
		assertTrue(service.isStopped());
		// A stopped service reports position -1 rather than the last position.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A request that doesn't start over, as the one sent after caching, resumes where it stopped.
		send(new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(PACKAGE + "extra.TRACK_INDEX", 0));
		assertTrue(service.isPlaying());
		assertEquals(3000, service.getCurrentPosition());
	}

	@Test
	public void advancesAtCompletionByRepeatAndShuffle() {
		Playlist list = playlist("modes", "track1.wav", "track2.wav");
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		play(list, 0);
		complete();
		assertSame(list.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// With repeat off, finishing track 1 moves to track 2, and finishing the last track stops
		// playback while leaving the index at 1.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		complete();
		assertSame(list.getItem(1), service.getCurrentItem());
		assertTrue(service.isPlaying());
		complete();
		assertTrue(service.isStopped());
		assertEquals(1, list.getCurrentIndex());

		// ALL_TRACKS wraps from the last track back to index 0 instead of stopping.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(list, 1);
		complete();
		assertSame(list.getItem(0), service.getCurrentItem());
		assertTrue(service.isPlaying());

		// Past the last track a shuffled list starts over in a new order of the same tracks.
		HashSet<AudioItem> tracks = new HashSet<>(Arrays.asList(list.getItem(0), list.getItem(1)));
		list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		play(list, 1);
		complete();
		assertEquals(0, list.getCurrentIndex());
		assertSame(list.getItem(0), service.getCurrentItem());
		// The set is compared, not the order, because the new shuffle order is not fixed.
		assertEquals(tracks, new HashSet<>(Arrays.asList(list.getItem(0), list.getItem(1))));
		assertTrue(service.isPlaying());
	}

	@Test
	public void reportsSourcesThatCannotBePlayed() {
		// A bundled file that cannot be opened fails at once: one Stopped state and one error
		// naming the track's title.
		play(playlist("missing", "missing.wav"), 0);
		assertEquals(Arrays.asList("Stopped"), take("STATE_CHANGED", "STATE"));
		assertEquals(Arrays.asList("Unable to play Track 1"), take("ERROR", "ERROR_MESSAGE"));

		broadcasts.clear();
		// The remote source is reported as playing and streaming until its scheduled error at 1000
		// ms; the two-second idle passes that point.
		play(playlist("remote", UNPLAYABLE), 0);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		idle(Duration.ofSeconds(2));
		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("Unable to play Track 1"), take("ERROR", "ERROR_MESSAGE"));
	}

	/** Cache and play: the request outlives its screen and brings its playlist's load request. */
	@Test
	public void playRequestLoadsItsPlaylistFirst() throws Exception {
		Playlist saved = playlist("saved", "track1.wav", "track2.wav");
		// Saved to the file that the manager's load intent below names.
		new Playlist.PlaylistLoader(saved).save(context, "Audio331237_playlist.json");
		Intent load = Audio331237_PlaylistManager.createLoadIntent(context, "Audio331237_playlist.json");
		send(new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(PACKAGE + "extra.TRACK_INDEX", 1)
				.putExtra(PACKAGE + "extra.PLAYLIST_ID", saved.id)
				.putExtra(PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX", Audio331237_PlaylistManager.getActionPrefix())
				.putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		// Before the load has run, the service has no playlist to play, so it stays stopped.
		assertTrue(service.isStopped());

		// The service started this through the PendingIntent from PLAYLIST_LOAD_INTENT; handling
		// it on a new manager and idling delivers the manager's broadcast, after which the service
		// plays index 1 of "saved".
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(started);
		Robolectric.buildService(Audio331237_PlaylistManager.class).create().get().onHandleIntent(started);
		idle(Duration.ZERO);
		assertTrue(service.isPlaying());
		assertEquals("saved", service.getPlaylist().id);
		assertEquals("Track 2", service.getNowPlayingText());
	}

	/** Cache and play after a refresh: the request plays the playlist that its manager expanded. */
	@Test
	public void playRequestPlaysTheExpandedPlaylist() {
		String extra = PACKAGE + "PlaylistManager.extra.";
		// An empty playlist with id "refreshed"; EXPAND fills it from the four resource arrays.
		Audio331241_PlaylistManager.setCurrentPlaylist(playlist("refreshed"));
		Robolectric.buildService(Audio331241_PlaylistManager.class).create().get().onHandleIntent(
				new Intent(Audio331241_PlaylistManager.ACTION_PREFIX + "action.EXPAND")
						.putExtra(extra + "FILES_RES_ID", R.array.Audio331237_track_files)
						.putExtra(extra + "TITLES_RES_ID", R.array.Audio331237_track_titles)
						.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio331237_track_descriptions)
						.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio331237_track_types));
		// Only the id is sent and no load intent, so the service must take the manager's expanded
		// playlist, whose second track is "Second track".
		send(new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(PACKAGE + "extra.TRACK_INDEX", 1)
				.putExtra(PACKAGE + "extra.PLAYLIST_ID", "refreshed"));
		assertTrue(service.isPlaying());
		assertEquals("Second track", service.getNowPlayingText());
	}
}
