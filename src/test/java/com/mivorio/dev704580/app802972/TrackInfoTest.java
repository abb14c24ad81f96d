/*
 * Runs StreamInfoTask, AssetInfoTask and LocalInfoTask as the screens do and records what reaches
 * their listeners. finish waits for the background result, then idles the main looper so the
 * result callback runs on the main thread. The stream test serves a status page from a local JDK
 * HttpServer. Its status code and body are fields changed between runs. The tag test gives
 * ShadowMediaMetadataRetriever data for each source, then checks the delivered TrackInfo objects
 * in call order.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info tasks run as the screens run them, with their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Kept in a field so tearDown can stop it even when an assertion fails mid-test.
	 */
	private HttpServer server;
	/**
	 * The server handler reads these on its own thread, so volatile makes the test thread's
	 * updates visible there.
	 */
	private volatile int status;
	private volatile String page;

	/** Records the stream callbacks, in order. */
	private final List<String> calls = new ArrayList<>();
	private final StreamInfoTask.DownloadListener streamListener = new StreamInfoTask.DownloadListener() {
		@Override
		public void onStreamInfo(StreamInfo info) {
			// A failure is labelled "empty" only when the delivered object is the same instance
			// that StreamInfo.empty() returns.
			calls.add(info == StreamInfo.empty() ? "empty" : info.currentListeners + "," + info.status + ","
					+ info.peakListeners + "," + info.maxListeners + "," + info.uniqueListeners + ","
					+ info.bitrate + "," + info.getSongTitle());
		}

		@Override
		public void onError(String uri, int code) {
			calls.add("error " + uri + " " + code);
		}
	};

	private final List<TrackInfo> tracks = new ArrayList<>();
	private final TrackInfoListener trackListener = new TrackInfoListener() {
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			tracks.add(trackInfo);
		}
	};

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Waits for the task's background work, then lets the main thread deliver its result. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// The 10-second timeout turns a hung task into a failure instead of a stuck build.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> stream(String uri) throws Exception {
		calls.clear();
		StreamInfoTask task = new StreamInfoTask(streamListener);
		task.execute(new String[] {uri});
		finish(task);
		return new ArrayList<>(calls);
	}

	@Test
	public void streamTaskReadsTheServersStatusPage() throws Exception {
		// Port 0 makes the system pick a free port, and binding to loopback keeps the server
		// local.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// Only "/7.html" is served, yet the tasks are given ".../;stream.mp3", so the first run
		// passing shows the task asks for /7.html on the same host and port.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

		status = 200;
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,9,128,"
				+ "Band - Song, live</body></html>";
		// The title keeps its comma, so the text after the sixth comma is taken whole as the song
		// title.
		assertEquals(Arrays.asList("12,1,40,100,9,128,Band - Song, live"), stream(uri));

		// A page the task cannot read, and a server that fails: the codes the screens remember.
		page = "<html><body>No status here</body></html>";
		// An unreadable page gives code -1 and then an empty info, in that order.
		assertEquals(Arrays.asList("error " + uri + " -1", "empty"), stream(uri));
		status = 500;
		// With the same page but HTTP 500, the code is -3.
		assertEquals(Arrays.asList("error " + uri + " -3", "empty"), stream(uri));

		// A server that cannot be reached is not one of them.
		int closedPort;
		// The socket takes a free port and closes it, so nothing listens there when the task
		// connects.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		String unreachable = "http://127.0.0.1:" + closedPort + "/";
		// A refused connection gives code -2.
		assertEquals(Arrays.asList("error " + unreachable + " -2", "empty"), stream(unreachable));

		// A task cancelled from the progress dialog delivers nothing, even once its page is read.
		status = 200;
		calls.clear();
		StreamInfoTask task = new StreamInfoTask(streamListener);
		task.execute(new String[] {uri});
		// The background work is complete, but its result waits on the main looper, and cancelling
		// now sends it to AsyncTask's cancelled path instead of the listener.
		task.get(10, TimeUnit.SECONDS);
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		// Neither onStreamInfo nor onError was called.
		assertEquals(new ArrayList<String>(), calls);
	}

	@Test
	public void assetAndAddressTasksReadTheTrackTags() throws Exception {
		AssetFileDescriptor tagged = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
		// The source is built from the same descriptor, offset and length the task receives, so
		// the shadow's tags match the task's lookup.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
				tagged.getLength());
		tag(source, "Song", "Band", "Album", "1999", "Jazz");
		AssetFileDescriptor untagged = RuntimeEnvironment.getApplication().getAssets().openFd("track2.wav");
		// track2.wav has no registered metadata, which is why its result holds empty strings.
		for (AssetFileDescriptor file : new AssetFileDescriptor[] {tagged, untagged}) {
			AssetInfoTask task = new AssetInfoTask(trackListener);
			task.execute(new AssetFileDescriptor[] {file});
			finish(task);
			// The task closes the descriptor the screen opened for it.
			assertFalse(file.getFileDescriptor().valid());
		}

		String remote = "http://127.0.0.1/remote.mp3";
		// Address sources are matched by the URL string, so this URL carries tags and the untagged
		// one does not.
		tag(DataSource.toDataSource(remote), "Other", "Singer", "Live", "2004", "Rock");
		String broken = "http://127.0.0.1/broken.mp3";
		// The retriever throws for this URL, so the task delivers null.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
		// The order is fixed, so these results land at indexes 2, 3 and 4.
		for (String uri : new String[] {remote, "http://127.0.0.1/untagged.mp3", broken}) {
			LocalInfoTask task = new LocalInfoTask(trackListener);
			task.execute(new String[] {uri});
			finish(task);
		}

		// Two assets plus three addresses make five callbacks, one per task, including the null.
		assertEquals(5, tracks.size());
		assertTags(tracks.get(0), "Song", "Band", "Album", "1999", "Jazz");
		// Missing tags arrive as empty strings, not null.
		assertTags(tracks.get(1), "", "", "", "", "");
		assertTags(tracks.get(2), "Other", "Singer", "Live", "2004", "Rock");
		assertTags(tracks.get(3), "", "", "", "", "");
		// A track the retriever cannot read gives no result.
		assertNull(tracks.get(4));
	}

	private static void tag(DataSource source, String title, String artist, String album, String year, String genre) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
	}

	/**
	 * The fields are compared as one list, so a failure shows all five together.
	 */
	private static void assertTags(TrackInfo info, String title, String artist, String album, String year, String genre) {
		assertEquals(Arrays.asList(title, artist, album, year, genre),
				Arrays.asList(info.title, info.artist, info.album, info.year, info.genre));
	}
}
