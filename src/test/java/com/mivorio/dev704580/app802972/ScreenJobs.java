/*
 * Holds the screen tests shared by every audio screen; a subclass names the screen class and may
 * change its context-menu group numbers or showsTags. setUpDevice fixes each decoded source at
 * 3000 ms and runs AsyncTasks inline. It also creates the player and cache services, registers
 * their binders for bindService, and starts an HttpServer that serves as the HTTP proxy for every
 * address. Each test opens the screen through Activity000's list and acts through views, menus and
 * context menus; after each step, settle hands every started service its intent until nothing new
 * is started. tearDownDevice stops the screen and the services and clears the proxy settings.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The jobs every audio screen does, driven from the app's start as a person would; each screen's
 * test class names its screen and its context-menu groups. Robolectric stands in for the device
 * (ShadowMediaPlayer for the decoder), and the services the app starts are delivered as Android
 * would. Tests with the qualifier mcc001 get the test playlists of src/test/res, whose live stream
 * and playlist to expand, at 127.0.0.1:{@value #PORT}, are served here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobs<S extends MivorioActivity> {
	/**
	 * Appears only in BASE addresses; requests to it go through the proxy set in setUpDevice,
	 * whose own port the system picks.
	 */
	static final int PORT = 47153;
	private static final String BASE = "http://127.0.0.1:" + PORT + "/";
	/**
	 * The body served for every path other than the episode list and the status page.
	 */
	private static final byte[] AUDIO = "RIFF....WAVEfmt audio bytes".getBytes(StandardCharsets.US_ASCII);

	protected final Application app = RuntimeEnvironment.getApplication();
	protected AudioService player;
	protected AudioCacheService cache;
	protected ActivityController<S> controller;
	private ServiceController<AudioService> playerController;
	private ServiceController<AudioCacheService> cacheController;
	protected S screen;
	private final Class<S> screenClass;
	/**
	 * Kept for the whole test, so that a CANCEL and the downloads delivered after it reach the
	 * same instance.
	 */
	private final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
	private HttpServer server;
	/**
	 * Read on the server's handler thread and appended to by the test thread, hence volatile;
	 * refreshExpandsAndSavesThePlaylist adds a second episode.
	 */
	private volatile String episodes = "#EXTM3U\n#EXTINF:60,Episode one\n" + BASE + "episode1.wav\n";

	protected ScreenJobs(Class<S> screenClass) {
		this.screenClass = screenClass;
	}

	/** The context-menu group of each action, as the screens number them. */
	protected int group(String action) {
		switch (action) {
		case "share": return 4;
		case "trackInfo": return 6;
		case "cacheAndPlay": return 11;
		case "cache": return 12;
		case "stopCaching": return 13;
		case "goAndPlay": return 14;
		case "play": return 15;
		case "pause": return 16;
		case "stop": return 17;
		case "resetPosition": return 18;
		// Any name not listed above, "deleteFile" included, maps to 19.
		default: return 19; // deleteFile
		}
	}

	@Before
	public void setUpDevice() throws Exception {
		// Every source is 3000 ms long, which the screen shows as "0:03".
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run at once on the calling thread, so their results are in place when a step
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		playerController = Robolectric.buildService(AudioService.class).create();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		player = playerController.get();
		cache = cacheController.get();
		// A bindService call with the START action for AudioService gets the player's binder; the
		// cache is bound with a plain intent for its class.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev704580.app802972.audio.action.START", null, app, AudioService.class),
				new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		// Port 0 lets the system choose the port; the proxy port property below reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Serves "/list.m3u" from the current episodes, "/7.html" as a comma-separated status
			// page, and AUDIO for every other path.
			byte[] body = path.equals("/list.m3u") ? episodes.getBytes(StandardCharsets.UTF_8)
					: path.equals("/7.html") ? "<html><body>12,1,30,100,9,128,Morning Show</body></html>"
							.getBytes(StandardCharsets.UTF_8) : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The server answers as the proxy of every address, so the test playlists' port need not
		// be free: tests on other checkouts of this machine may run at the same time.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
	}

	@After
	public void tearDownDevice() {
		// The app's receivers stay registered with the process-wide LocalBroadcastManager until
		// the screen stops and the services go, so the next test does not hear from them.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		playerController.destroy();
		cacheController.destroy();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
		// Drops the descriptor transform that tagFirstTrack may have set.
		DataSource.reset();
		server.stop(0);
	}

	/** Opens the screen from the first screen; extras go with the intent that opens it. */
	protected S open(Intent extras) {
		Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
		// The first screen's list is the first child of its content view; a row's position is the
		// screen class's index in activity_000_classes.
		ListView list = (ListView)((ViewGroup)start.findViewById(android.R.id.content)).getChildAt(0);
		List<String> classes = Arrays.asList(start.getResources().getStringArray(R.array.activity_000_classes));
		shadowOf(list).performItemClick(classes.indexOf(screenClass.getName()));
		// The intent the click started is reused, so extras are added to it rather than replacing
		// it.
		Intent intent = shadowOf(start).getNextStartedActivity();
		if (extras != null) {
			intent.putExtras(extras);
		}
		controller = Robolectric.buildActivity(screenClass, intent).setup();
		screen = controller.get();
		settle();
		return screen;
	}

	/** Delivers the services that the app started, as Android would, until none is left. */
	protected void settle() {
		// Runs posted work first, so services started by that work are also queued before
		// draining.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = new ArrayList<>();
		// Drains the whole queue before delivering any intent, so delivering one cannot reorder
		// those already queued.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// A CANCEL reaches the downloader at once, before the downloads it queued.
			if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
				downloader.onStartCommand(intent, 0, 1);
			} else {
				started.add(intent);
			}
		}
		for (Intent intent : started) {
			String name = intent.getComponent().getClassName();
			try {
				// This local shadows the field, which is why the call below uses this.player.
				boolean player = name.equals(AudioService.class.getName());
				if (intent.getAction() == null && (player || name.equals(AudioCacheService.class.getName()))) {
					// Robolectric also lists the intents that bound a service.
					continue;
				} else if (player) {
					this.player.onStartCommand(intent, 0, 1);
				} else if (name.equals(AudioCacheService.class.getName())) {
					cache.onStartCommand(intent, 0, 1);
				} else {
					// Downloads go to the shared downloader; any other IntentService gets a new
					// instance for each intent.
					IntentService service = name.equals(FileDownloader.class.getName()) ? downloader
							: (IntentService)Robolectric.buildService(Class.forName(name).asSubclass(Service.class))
									.create().get();
					// onHandleIntent is protected, so it is reached by reflection; invoking
					// IntentService's declared method still dispatches to the subclass.
					Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			// Broadcasts from each service are delivered before the next intent, keeping the order
			// Android would use.
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!started.isEmpty()) {
			// Loops until a pass starts no services, since a delivered intent may start others.
			settle();
		}
	}

	/** The titles of the list's rows, the ones on screen and below. */
	protected List<String> rowTitles() {
		PlaylistAdapter rows = (PlaylistAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<>();
		// Counts every item in the adapter, including rows that are not laid out.
		for (int i = 0; i < rows.getItemCount(); i++) {
			titles.add(((AudioItem)rows.getItem(i)).title);
		}
		return titles;
	}

	protected void clickRow(int index) {
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
		settle();
	}

	protected void click(int viewId) {
		screen.findViewById(viewId).performClick();
		settle();
	}

	protected void menu(int itemId) {
		screen.onOptionsItemSelected(new RoboMenuItem(itemId));
		settle();
	}

	/** Picks an action of a track's context menu, as the menu hands it to the screen. */
	protected void contextAction(String action, int index) {
		pick(action, index);
		settle();
	}

	/** The context menu that a long press on the track's row builds. */
	private Menu rowMenu(int index) {
		// Filled the same way a long press would fill it, through the row's createContextMenu.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(index).createContextMenu(menu);
		return menu;
	}

	private void pick(String action, int index) {
		Menu menu = rowMenu(index);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group(action)) {
				// Takes the first item in the action's group, whose item id must be the row's
				// index.
				assertEquals(index, menu.getItem(i).getItemId());
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("row " + index + " offers no " + action);
	}

	protected String text(int viewId) {
		return ((TextView)screen.findViewById(viewId)).getText().toString();
	}

	private String titleOfPlaying() {
		return player.getCurrentItem().title;
	}

	@Test
	public void listsItsTracksAndControlsPlayback() {
		open(null);
		assertEquals(Arrays.asList("First track", "Second track"), rowTitles());

		clickRow(0);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		assertEquals("First track", text(R.id.track_title));
		assertEquals("0:03", text(R.id.time_total));
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		click(R.id.next);
		assertEquals("Second track", titleOfPlaying());
		assertEquals("Second track", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("First track", titleOfPlaying());

		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// fromUser true makes the change count as the person dragging to 1500 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		settle();
		// Accepts anything under 2000 ms, in case the clock moved during settle.
		assertTrue(player.getCurrentPosition() >= 1500 && player.getCurrentPosition() < 2000);
		assertEquals("0:01", text(R.id.time_current));

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
	}

	@Test
	public void shuffleAndRepeatAreRememberedAcrossARecreate() {
		open(null);
		menu(R.id.shuffle_mode_on);
		click(R.id.indicator_repeat);
		// Two clicks on the repeat indicator must end at ALL_TRACKS, which is checked after the
		// recreate.
		click(R.id.indicator_repeat);
		controller.recreate();
		screen = controller.get();
		settle();
		clickRow(0);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylist().playlistMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);

		// The indicator turns shuffle off again, and the menu sets repeat.
		click(R.id.indicator_shuffle);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getPlaylist().playlistMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
	}

	private String dialogText(int viewId) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView)dialog.findViewById(viewId)).getText().toString();
	}

	/** Whether the screen's dialog shows a bundled track's tags; some screens leave them out. */
	protected boolean showsTags() {
		return true;
	}

	/** Gives the bundled first track tags, as key and value pairs, for the decoder's stand-in. */
	protected void tagFirstTrack(Object... keysAndValues) throws IOException {
		// The stand-in knows a bundled file by where it lies in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try (AssetFileDescriptor asset = app.getAssets().openFd("track1.wav")) {
			DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
					asset.getLength());
			for (int i = 0; i < keysAndValues.length; i += 2) {
				// Each pair is an int key followed by its string value, stored against the asset's
				// DataSource.
				ShadowMediaMetadataRetriever.addMetadata(source, (Integer)keysAndValues[i], (String)keysAndValues[i + 1]);
			}
		}
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void showsTrackInfoOfABundledTrackAndOfALiveStream() throws Exception {
		tagFirstTrack(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band", MediaMetadataRetriever.METADATA_KEY_ALBUM,
				"Album", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open(null);

		contextAction("trackInfo", 0);
		if (showsTags()) {
			assertTrue(dialogText(R.id.title_text).startsWith("First track"));
			assertEquals("Band", dialogText(R.id.artist_text));
			assertEquals("Album", dialogText(R.id.album_text));
		} else {
			assertEquals("First track", dialogText(R.id.title_text));
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
		}
		assertEquals("A short bundled tone", dialogText(R.id.description_text));
		// A section that the screen does not fill is not shown.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.genre_heading).getVisibility());
		// Robolectric prepares a managed dialog only when it creates it (Android at each show).
		screen.removeDialog(2);

		contextAction("trackInfo", 1);
		assertTrue(dialogText(R.id.title_text).startsWith("Live radio"));
		String status = dialogText(R.id.shoutcast_text);
		// The status page's numbers appear formatted through the app's strings, such as 12
		// listeners of 9 and a bitrate of 128.
		assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
		assertTrue(status, status.contains(app.getString(R.string.metadata_status_online)));
	}

	/** A rotation while a bundled track's tags are read, before the playlist has loaded again. */
	@Test
	@Config(qualifiers = "mcc001")
	public void trackInfoLookupGoesOnAfterARecreate() {
		open(null);
		// An executor that drops tasks, so the tag lookup started by trackInfo is still pending
		// when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		contextAction("trackInfo", 0);
		// Restores inline execution so the lookup restarted after the recreate runs during settle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller.recreate();
		screen = controller.get();
		// Android shows the lookup's dialog again as it restores the screen; Robolectric leaves
		// that to the test.
		screen.showDialog(3);
		settle();
		assertTrue(dialogText(R.id.title_text).startsWith("First track"));
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void refreshExpandsAndSavesThePlaylist() {
		open(null);
		assertEquals(Arrays.asList("First track", "Live radio", "Episode one"), rowTitles());
		// The saved file is named after the screen class, for example "Audio331237_playlist.json".
		File saved = app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json");
		assertTrue(saved.exists());

		episodes += "#EXTINF:60,Episode two\n" + BASE + "episode2.wav\n";
		// Deleted so the file's existence afterwards shows that the refresh saved it again.
		assertTrue(saved.delete());
		menu(R.id.refresh);
		assertEquals(Arrays.asList("First track", "Live radio", "Episode one", "Episode two"), rowTitles());
		assertTrue(saved.exists());
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void contextMenuActionsDriveThePlayerAndTheCache() {
		open(null);
		String episode = BASE + "episode1.wav";

		contextAction("share", 0);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(app.getString(R.string.listening_to, "First track"), shared.getStringExtra(Intent.EXTRA_TEXT));

		// A bundled track offers the player's entries but none of the cache's.
		List<Integer> cacheGroups = Arrays.asList(group("cacheAndPlay"), group("cache"), group("stopCaching"),
				group("resetPosition"), group("deleteFile"));
		Menu bundled = rowMenu(0);
		for (int i = 0; i < bundled.size(); i++) {
			assertFalse(cacheGroups.contains(bundled.getItem(i).getGroupId()));
		}

		contextAction("play", 0);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
		contextAction("pause", 0);
		assertEquals(AudioService.PlaybackState.Paused, player.getState());
		contextAction("stop", 0);
		assertEquals(AudioService.PlaybackState.Stopped, player.getState());
		contextAction("goAndPlay", 0);
		assertEquals(AudioService.PlaybackState.Playing, player.getState());

		// Caching is stopped before the download starts.
		pick("cache", 2);
		pick("stopCaching", 2);
		settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(episode).state);

		contextAction("cache", 2);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(episode).state);
		File cached = new File(cache.getFilePath(episode));
		assertTrue(cached.exists());
		// A nonzero saved position, so the check after resetPosition shows that the reset took
		// effect.
		cache.setProgress(episode, 1234);
		contextAction("resetPosition", 2);
		assertEquals(0, cache.getCacheItem(episode).progress);
		contextAction("deleteFile", 2);
		assertFalse(cached.exists());

		// Cache and play downloads the deleted file again and then plays the episode.
		contextAction("cacheAndPlay", 2);
		assertTrue(cached.exists());
		assertEquals("Episode one", titleOfPlaying());
		assertEquals(AudioService.PlaybackState.Playing, player.getState());
	}

	@Test
	public void playsTheTrackNamedByTheLaunchingIntent() {
		Intent extras = new Intent();
		extras.putExtra("AutoPlayTrack", 1);
		open(extras);
		// Moves the clock 100 ms so that a delayed start posted by the screen can run before the
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertEquals("Second track", titleOfPlaying());
		assertEquals(AudioService.PlaybackState.Playing, player.getState());

		// A rotation while another track plays does not start the launch track again.
		clickRow(0);
		controller.recreate();
		screen = controller.get();
		settle();
		assertEquals("First track", titleOfPlaying());
	}
}
