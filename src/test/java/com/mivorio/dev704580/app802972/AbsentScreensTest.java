/*
 * Robolectric tests that open each of eleven screens the way the first screen does and drive them
 * from end to end. Their playlist managers are run by hand as IntentServices, a local HTTP server
 * plays a stream's status page, and shadowed retriever metadata supplies a bundled track's tags.
 * Helper methods open a screen, drain the manager requests, read the list's titles and fetch the
 * visible texts of the track-info dialog.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The eleven screens whose own code is their helpers, opened as the first screen opens them. */
@RunWith(RobolectricTestRunner.class)
public class AbsentScreensTest {
	/**
	 * Both tests loop over every screen in this order, so a screen added here goes through both.
	 */
	private static final List<Class<? extends AudioListActivity>> SCREENS = Arrays.asList(Audio328997.class,
			Audio328998.class, Audio329001.class, Audio330647.class, Audio331169.class, Audio331181.class,
			Audio331241.class, Audio331247.class, Audio331444.class, Audio331456.class, Audio331462.class);
	/** The screens whose helpers keep a track's genre rather than its year, or its address, not its description. */
	private static final List<Class<?>> GENRE = Arrays.asList(Audio328997.class, Audio328998.class, Audio331444.class,
			Audio331456.class);
	private static final List<Class<?>> LOCATION = Arrays.asList(Audio330647.class, Audio331181.class,
			Audio331444.class);
	/**
	 * The expected dialog texts join their lines with the platform separator, so they are built
	 * with it rather than with a literal newline.
	 */
	private static final String NL = System.getProperty("line.separator");

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread switches it
	 * between 200 and 500.
	 */
	private volatile int httpStatus = 200;
	/**
	 * Counts status-page requests on the server thread, so the test can prove that a later lookup
	 * sent none.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@After
	public void tearDown() {
		// Clears the descriptor transform that the track-info test installs, so it cannot carry
		// over into later tests.
		DataSource.reset();
		if (server != null) {
			server.stop(0);
		}
	}

	/** Idles the main thread until done, for at most ten seconds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first lets results already posted by background tasks run before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The short sleep gives the background task and the server thread time to progress
			// between idles.
			Thread.sleep(10);
		}
	}

	/**
	 * Runs each request the screens sent to their playlist managers, as Android runs an
	 * IntentService, and delivers the broadcasts, until no request is left.
	 */
	private void runManagers() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// Polls until the queue is empty, because handling one request and idling may start
		// further ones, which the loop then picks up.
		for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> managerClass = Class.forName(request.getComponent().getClassName())
					.asSubclass(Service.class);
			// onHandleIntent is protected, so it is called by reflection on a freshly created
			// service for each request.
			Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(Robolectric.buildService(managerClass).create().get(), request);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private AudioListActivity open(Class<? extends AudioListActivity> screenClass) throws Exception {
		// setup runs create, start and resume; the list fills only once runManagers has handled
		// the requests those steps started.
		AudioListActivity screen = Robolectric.buildActivity(screenClass).setup().get();
		runManagers();
		return screen;
	}

	private static List<String> titles(AudioListActivity screen) {
		PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			titles.add(((AudioItem)adapter.getItem(i)).title);
		}
		return titles;
	}

	/**
	 * Picks "Track info" in the track's context menu and waits for the track-info dialog or a toast;
	 * returns the dialog's title and shown sections, or the toast's text.
	 */
	private List<String> trackInfo(AudioListActivity screen, int index) throws Exception {
		// Toasts and dialogs left from an earlier lookup are cleared, so the wait below matches
		// only this one.
		ShadowToast.reset();
		Dialog shown = ShadowDialog.getLatestDialog();
		if (shown != null) {
			shown.dismiss();
		}
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		screen.openContextMenu(list.findViewHolderForAdapterPosition(index).itemView);
		// The context menu shows as a framework AlertDialog, and its first item is the track-info
		// entry.
		shadowOf((android.app.AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The result dialog is the support AlertDialog, a different class from the context menu's
		// framework dialog, so the menu cannot end the wait.
		waitFor(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		// The helpers close the "getting track info" dialog either way.
		assertNull(shadowOf(screen).getDialogById(3));
		if (ShadowToast.getLatestToast() != null) {
			return Arrays.asList(ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> texts = new ArrayList<>();
		// The title is always kept and the other sections only when visible, in this fixed order;
		// the expected lists below follow that order.
		texts.add(((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
		for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.genre_text,
				R.id.shoutcast_text, R.id.description_text, R.id.location_text}) {
			TextView text = (TextView)dialog.findViewById(id);
			if (text.getVisibility() == View.VISIBLE) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	@Test
	public void eachScreenListsItsTracksThroughItsManagerAndRefreshes() throws Exception {
		Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView entries = (ListView)((ViewGroup)start.findViewById(android.R.id.content)).getChildAt(0);
		for (Class<? extends AudioListActivity> screenClass : SCREENS) {
			String file = screenClass.getSimpleName() + "_playlist.json";
			// Picked on the first screen by its title; with no saved list, the manager expands the
			// screen's arrays and saves them.
			String title = "Audio " + screenClass.getSimpleName().substring("Audio".length());
			// Entries are matched by their text: Audio328997, for example, is listed as "Audio
			// 328997".
			int entry = 0;
			while (!title.equals(entries.getItemAtPosition(entry))) {
				entry++;
			}
			shadowOf(entries).performItemClick(entry);
			Intent picked = shadowOf(start).getNextStartedActivity();
			assertEquals(screenClass.getName(), picked.getComponent().getClassName());
			AudioListActivity screen = Robolectric.buildActivity(screenClass, picked).setup().get();
			runManagers();
			assertEquals(title, screen.getTitle().toString());
			assertEquals(title, Arrays.asList("First track", "Second track"), titles(screen));
			// The saved file is named after the screen's simple class name, and the next step
			// overwrites that same file.
			assertTrue(app.getFileStreamPath(file).exists());

			// A saved list is loaded; refresh expands the arrays again.
			writePlaylist(file, track("track2.wav", "Saved track", "", "ASSET"));
			screen = open(screenClass);
			assertEquals(Arrays.asList("Saved track"), titles(screen));
			// The refreshed list appears only after runManagers handles the request that the menu
			// item started.
			shadowOf(screen).clickMenuItem(R.id.refresh);
			runManagers();
			assertEquals(Arrays.asList("First track", "Second track"), titles(screen));
		}
	}

	@Test
	public void eachScreenShowsTrackInfoThroughItsHelpers() throws Exception {
		// Port 0 lets the system pick a free port, and the stream URI below reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			// The fields are 12 current, status 1, peak 40, max 100, 9 unique, 128 kbps and the
			// title "Band - Song"; the status string below is how the dialog shows them.
			byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(httpStatus, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// StreamInfoTask replaces the /stream path with /7.html, so this URI reaches the handler
		// above.
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

		// The bundled track's tags, for the descriptor a screen opens on it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The key built here must match the one the screen's own descriptor yields, and the
		// transform makes it depend only on the offset.
		AssetFileDescriptor asset = app.getAssets().openFd("track1.wav");
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
				asset.getLength());
		asset.close();
		int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
				MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR,
				MediaMetadataRetriever.METADATA_KEY_GENRE};
		String[] tags = {"Song", "Band", "Album", "1999", "Jazz"};
		for (int i = 0; i < keys.length; i++) {
			// Registered under that key, these tags are what the screen's retriever returns.
			ShadowMediaMetadataRetriever.addMetadata(source, keys[i], tags[i]);
		}

		String status = "Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
				+ "Max listeners: 100" + NL + "Bitrate: 128 kbps";
		for (Class<? extends AudioListActivity> screenClass : SCREENS) {
			String name = screenClass.getName();
			// Reset for each screen, because the previous screen's loop ended on 500.
			httpStatus = 200;
			writePlaylist(screenClass.getSimpleName() + "_playlist.json",
					track("track1.wav", "Bundled", "A tone", "ASSET"),
					track(stream, "Live", "A station", "STREAM"),
					track("missing.wav", "Missing", "Not bundled", "ASSET"));
			AudioListActivity screen = open(screenClass);
			assertEquals(Arrays.asList("Bundled", "Live", "Missing"), titles(screen));

			// A bundled track: its tags as the screen's helpers keep them.
			List<String> expected = new ArrayList<>(Arrays.asList(
					screenClass == Audio331462.class ? "Bundled" + NL + NL + "Song" : "Bundled", "Band", "Album"));
			// Audio331462 shows the title tag under the item's title and shows neither year nor
			// genre; the other screens show genre or year as GENRE says.
			if (screenClass != Audio331462.class) {
				expected.add(GENRE.contains(screenClass) ? "Jazz" : "1999");
			}
			// LOCATION screens show the track's URI where the other screens show its description.
			expected.add(LOCATION.contains(screenClass) ? "track1.wav" : "A tone");
			assertEquals(name, expected, trackInfo(screen, 0));

			// A live stream: its server's status.
			assertEquals(name, Arrays.asList("Live" + NL + NL + "Band - Song", status, "A station"),
					trackInfo(screen, 1));

			// A bundled track that is not there: the error the screen's helper reports.
			assertEquals(name, Arrays.asList("Unable to get track info"), trackInfo(screen, 2));

			// A stream whose server fails is shown from the item, and then not asked again.
			httpStatus = 500;
			// The server answers 500, so the lookup fails and the dialog falls back to the item's
			// own title and description.
			assertEquals(name, Arrays.asList("Live", "A station"), trackInfo(screen, 1));
			int asked = requests.get();
			// On the repeat, LOCATION screens show the stream URI instead of the description.
			assertEquals(name, Arrays.asList("Live", LOCATION.contains(screenClass) ? stream : "A station"),
					trackInfo(screen, 1));
			// Equal counts prove that the second lookup sent no request.
			assertEquals(name, asked, requests.get());
		}
	}

	private static JSONObject track(String uri, String title, String description, String type) throws Exception {
		return new JSONObject().put("uri", uri).put("title", title).put("description", description).put("type", type);
	}

	private void writePlaylist(String file, JSONObject... tracks) throws Exception {
		// The id is the file name itself; the title and modes are fixed values that these tests
		// never check.
		JSONObject playlist = new JSONObject().put("id", file).put("title", "Saved").put("playlistMode", "SEQUENTIAL")
				.put("repeatMode", "OFF").put("tracks", new JSONArray(Arrays.asList(tracks)));
		// Mode 0 is the private mode, and it replaces any earlier file of the same name.
		try (FileOutputStream out = app.openFileOutput(file, 0)) {
			out.write(playlist.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
