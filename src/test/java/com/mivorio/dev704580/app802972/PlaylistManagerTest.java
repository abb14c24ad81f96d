/*
 * Tests Audio331241_PlaylistManager by building a new manager for each request, calling
 * onHandleIntent on it, then idling the main looper so its local broadcasts arrive. The manager's
 * current playlist and status are static, read through getCurrentPlaylist and getStatus, so setUp
 * clears the playlist to keep one test's playlist out of the next. The last two tests cover
 * Playlist.PlaylistBuilder on its own. A local HttpServer serves it an M3U body or a 404, and a
 * cancel before building is also checked.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** A playlist manager driven as Android drives an IntentService, and the model rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = Audio331241_PlaylistManager.ACTION_PREFIX;
	/**
	 * Written out in full rather than built from PREFIX, since the extras' names use a different
	 * prefix from the actions.
	 */
	private static final String EXTRA = "com.mivorio.dev704580.app802972.PlaylistManager.extra.";
	/**
	 * Resolved in the app's private files directory through getFileStreamPath.
	 */
	private static final String FILE = "Audio331241_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Set only by serve; tearDown stops it with no delay when a test started one.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// The current playlist is static, so without this a playlist set in an earlier test would
		// still be there.
		Audio331241_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Runs one request through a new manager and returns the broadcasts it sent. */
	private List<Intent> run(Intent intent) {
		// Cleared before the run and copied after, so a later run cannot change the list a test is
		// still reading.
		broadcasts.clear();
		Audio331241_PlaylistManager manager = Robolectric.buildService(Audio331241_PlaylistManager.class).create().get();
		manager.onHandleIntent(intent);
		// LocalBroadcastManager delivers its broadcasts through the main looper, so nothing
		// arrives until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(broadcasts);
	}

	private static Intent action(String name) {
		return new Intent(PREFIX + "action." + name);
	}

	private static String actionOf(Intent broadcast) {
		// Strips PREFIX and "broadcast."; for example, PREFIX + "broadcast.PLAYLIST_SAVED" gives
		// "PLAYLIST_SAVED".
		return broadcast.getAction().substring(PREFIX.length() + "broadcast.".length());
	}

	private Intent expandIntent() {
		// Expands from the four track resource arrays, then saves to FILE because
		// SAVE_AFTER_EXPANDING is true.
		return action("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio331237_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio331237_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio331237_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio331237_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private PlaylistStatus status() {
		return Audio331241_PlaylistManager.getStatus(RuntimeEnvironment.getApplication());
	}

	@Test
	public void expandSavesAndAFreshFileLoadsTheSameTracks() {
		Audio331241_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio331241/playlist_1", "Songs").build());

		List<Intent> sent = run(expandIntent());
		// Expanding keeps the current playlist's id and sends PLAYLIST_EXPANDED before
		// PLAYLIST_SAVED.
		assertEquals("PLAYLIST_EXPANDED", actionOf(sent.get(0)));
		assertEquals("Audio331241/playlist_1", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED", actionOf(sent.get(1)));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(context.getFileStreamPath(FILE).exists());

		// Cleared so that LOAD has to read the playlist back from the file.
		Audio331241_PlaylistManager.setCurrentPlaylist(null);
		sent = run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals("PLAYLIST_LOADED", actionOf(sent.get(0)));
		assertEquals("Audio331241/playlist_1", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A file that was just written loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Audio331241_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, loaded.size());
		assertEquals("track2.wav", loaded.getItem(1).uri);
		assertEquals("Second track", loaded.getItem(1).title);
		assertEquals(AudioItem.Type.ASSET, loaded.getItem(1).type);

		// Saving again writes the file from the current playlist.
		sent = run(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
		assertEquals("PLAYLIST_SAVED", actionOf(sent.get(0)));
		assertTrue(context.getFileStreamPath("copy.json").exists());
	}

	@Test
	public void loadReportsMissingStaleAndUnreadableFiles() throws IOException {
		// A file that does not exist gives PLAYLIST_NOT_LOADED with status NOT_FOUND rather than
		// an error.
		List<Intent> sent = run(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals("PLAYLIST_NOT_LOADED", actionOf(sent.get(0)));
		assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

		Audio331241_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "t").build());
		run(expandIntent());
		File file = context.getFileStreamPath(FILE);
		// Backdates the file by 2 × 24 × 60 × 60 × 1000 = 172800000 ms; the LOAD below, sent
		// without a MAX_AGE_MILLISECS, reports it STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));
		sent = run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		// A max age of 0 accepts a file of any age.
		sent = run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
		assertEquals("PLAYLIST_LOADED", actionOf(sent.get(0)));

		// Overwrites the saved playlist with text that is not JSON.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("not json");
		}
		sent = run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));

		// A LOAD with no FILENAME sends ERROR instead of PLAYLIST_NOT_LOADED, and the status is
		// left at ERROR_LOADING.
		sent = run(action("LOAD"));
		assertEquals("ERROR", actionOf(sent.get(0)));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void expandSaveAndCancelErrors() {
		// setUp cleared the current playlist, so there is nothing to expand or save, and each
		// request reports its own error status.
		List<Intent> sent = run(expandIntent());
		assertEquals("ERROR", actionOf(sent.get(0)));
		assertEquals("ERROR_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));

		sent = run(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
		assertEquals("ERROR_SAVING", sent.get(0).getStringExtra(EXTRA + "STATUS"));

		// A CANCEL reaches the manager through onStartCommand; its next requests report cancelled.
		Audio331241_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", "t").build());
		Audio331241_PlaylistManager manager = Robolectric.buildService(Audio331241_PlaylistManager.class).create().get();
		// The CANCEL goes through onStartCommand of the same instance that then handles the
		// EXPAND, so the cancel is already set when the request runs.
		manager.onStartCommand(action("CANCEL"), 0, 1);
		broadcasts.clear();
		manager.onHandleIntent(expandIntent());
		shadowOf(Looper.getMainLooper()).idle();
		// Only the cancellation is sent: no expanded or saved broadcast follows, and isExpanding
		// is false afterwards.
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertFalse(Audio331241_PlaylistManager.isExpanding(RuntimeEnvironment.getApplication()));
	}

	private String serve(int code, String body) throws IOException {
		// Port 0 lets the system pick a free port, which the returned address reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The exact body length is given, so the response is sent with a fixed length rather
			// than chunked.
			exchange.sendResponseHeaders(code, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The handler answers every path alike, so this path only gives the address an .m3u name.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
	}

	@Test
	public void builderReplacesAPlaylistTrackByItsEntries() throws IOException {
		// The body has a header, an EXTINF entry titled Morning for a.mp3, a blank line, and b.mp3
		// with no EXTINF.
		String address = serve(200, "#EXTM3U\n#EXTINF:12,Morning\nhttp://127.0.0.1/a.mp3\n\nhttp://127.0.0.1/b.mp3\n");
		Playlist playlist = new Playlist.PlaylistBuilder("id", "t")
				.addTracks(new String[] {"track1.wav", address}, new String[] {"One", "List"},
						new String[] {"d1", "d2"}, new String[] {"ASSET", "PLAYLIST"})
				.build();
		// The PLAYLIST track is replaced by its two entries, so the count is 1 + 2 = 3.
		assertEquals(3, playlist.size());
		assertEquals("One", playlist.getItem(0).title);
		assertEquals("Morning", playlist.getItem(1).title);
		assertEquals("http://127.0.0.1/a.mp3", playlist.getItem(1).uri);
		assertEquals(AudioItem.Type.REMOTE, playlist.getItem(1).type);
		// An entry without EXTINF takes its address as its title, and each entry takes the
		// description of the list track that held it.
		assertEquals("http://127.0.0.1/b.mp3", playlist.getItem(2).title);
		assertEquals("d2", playlist.getItem(2).description);
	}

	@Test
	public void builderFailsOnAnUnreadableListAndWhenCancelled() throws IOException {
		String address = serve(404, "gone");
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "t");
		// A new builder is pending until it is built or cancelled.
		assertTrue(builder.isPending());
		// A list that answers 404 makes build() return null rather than a playlist missing that
		// track.
		assertNull(builder.addTracks(new String[] {address}, new String[] {"L"}, new String[] {"d"},
				new String[] {"PLAYLIST"}).build());

		builder = new Playlist.PlaylistBuilder("id", "t");
		// Cancelling before any tracks are added still makes build() return null, even for a plain
		// bundled track.
		builder.cancel();
		assertNull(builder.addTracks(new String[] {"track1.wav"}, new String[] {"One"}, new String[] {"d"},
				new String[] {"ASSET"}).build());
		assertTrue(builder.isCancelled());
	}
}
