/*
 * Drives AudioCacheService through a download, a restart, a repeat request, a delete, a failure
 * and a cancel, binding it as a screen does and running its workers by hand. settle drains the
 * started service intents into one shared FileDownloader and into freshly built loader and saver
 * services, and repeats until nothing new starts. Every local broadcast is collected so that tests
 * can read the newest one of each action. A local HTTP server serves 40000 bytes at /track.mp3 and
 * fails every other path with 500.
 */
package com.mivorio.dev704580.app802972;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService bound and called as the screens do, with its workers run as Android runs them
 * and a local server to download from.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BROADCAST = "com.mivorio.dev704580.app802972.AudioCache.broadcast.";
	private static final String PROGRESS = "com.mivorio.dev704580.app802972.FileDownloader.broadcast.PROGRESS";
	private static final String EXTRA = "com.mivorio.dev704580.app802972.extra.";
	private static final byte[] AUDIO = new byte[40000];

	static {
		// Each byte is its index truncated to a byte, so a shortened or shifted copy fails the
		// array comparison.
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main thread as broadcasts are delivered, oldest first.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * One instance serves every request, so a CANCEL given to it can stop a download that it
	 * handles afterwards.
	 */
	private final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cacheService;
	private HttpServer server;
	private String base;

	/** What a screen does when the cache service is bound. */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// The current file is set before the merge, in the same order the screens use.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio331237_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Before
	public void setUp() throws IOException {
		server =  HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of -1 tells HttpServer that there is no body, so the 500 reply is empty.
			exchange.sendResponseHeaders(found ? 200 : 500, found ? AUDIO.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(found ? AUDIO : new byte[0]);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		// The downloaded file lives under external storage, which is reported as mounted here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The delete task runs at once; its result still comes on the main thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A new process starts with no maps in memory.
		AudioCacheService.registerCache("audio_cache.dat", null);
		// The screen's own cache file is cleared from memory too, because cacheConnection merges
		// it on every bind.
		AudioCacheService.registerCache("Audio331237_cache.dat", null);
		IntentFilter filter = new IntentFilter(PROGRESS);
		for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
			filter.addAction(BROADCAST + name);
		}
		// All of an intent's categories must appear in the filter, so this lets broadcasts that
		// carry the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Tests that have already destroyed one controller still have the controller from their
		// latest bind destroyed here.
		if (controller != null) {
			controller.destroy();
		}
		server.stop(0);
	}

	private AudioCacheService bind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// Hands the shadow the service's binder, so bindService connects cacheConnection to this
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				controller.get().onBind(null));
		app.bindService(new Intent(app, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Delivers onServiceConnected, which sets cacheService, and runs whatever workers it
		// started.
		settle();
		return cacheService;
	}

	/**
	 * Runs the workers that were started, as Android does: a CANCEL reaches the downloader as soon
	 * as it is sent, requests are handled one after another, broadcasts arrive on the main thread.
	 */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = new ArrayList<>();
		// CANCEL intents reach the downloader during this collecting pass, before any queued
		// request is handled, in the way onStartCommand runs ahead of the worker queue.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(intent);
			if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
				downloader.onStartCommand(intent, 0, 1);
			}
		}
		for (Intent intent : started) {
			String worker = intent.getComponent().getClassName();
			if (worker.equals(FileDownloader.class.getName())) {
				downloader.onHandleIntent(intent);
			} else if (worker.equals(AudioCacheLoader.class.getName())) {
				Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
			} else if (worker.equals(AudioCacheSaver.class.getName())) {
				Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
			}
		}
		// Handling may start more workers or post broadcasts, so settle recurses until a pass
		// starts nothing.
		if (!started.isEmpty()) {
			settle();
		}
	}

	private Intent last(String action) {
		// Searches from the end, so the newest matching broadcast wins.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (broadcasts.get(i).getAction().equals(action)) {
				return broadcasts.get(i);
			}
		}
		throw new AssertionError("No broadcast " + action);
	}

	@Test
	public void downloadsKeepsThePositionOverARestartAndDeletes() throws IOException {
		String url = base + "track.mp3";
		AudioCacheService service = bind();

		assertTrue(service.download(url));
		// download only queues the request, and nothing runs until settle.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
		settle();
		CacheItem item = service.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		File file = new File(service.getFilePath(url));
		// The file takes its name from the URL's last segment and sits under the app's cache
		// folder on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev704580.app802972/cache/audio/track.mp3"), file);
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(file.getPath(), last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// Both counters equal the 40000-byte body, so the progress reached the full length.
		assertEquals(AUDIO.length, last(PROGRESS).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(AUDIO.length, last(PROGRESS).getLongExtra(EXTRA + "TOTAL_BYTES", 0));

		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// The position set here is larger than the file, and it must come back unchanged after the
		// restart.
		service.setProgress(url, 42000);

		// The service saves its records when it goes; a new process loads them again.
		app.unbindService(cacheConnection);
		controller.destroy();
		settle();
		// Drops the map from memory, so the next bind must load it from the saved file.
		AudioCacheService.registerCache("audio_cache.dat", null);
		service = bind();
		assertTrue(service.isTracked(url));
		item = service.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		assertEquals(42000, item.progress);
		// The screens check the file by the name the record holds.
		assertTrue(new File(service.getFilePath(item.fileName)).exists());
		// Asking again for a file that is already on disk gives READY and ALREADY_IN_CACHE instead
		// of a new download.
		assertTrue(service.download(url));
		settle();
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
		assertEquals(file.getPath(), last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// Nothing is downloaded, so the service leaves the foreground again.
		assertTrue(shadowOf(service).isForegroundStopped());

		assertTrue(service.deleteCache(url));
		settle();
		// After the delete, the missing file, the cached flag and the DELETED broadcast all agree.
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		assertEquals(file.getPath(), last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void reportsAFailedAndAStoppedDownload() {
		String broken = base + "broken.mp3";
		String url = base + "track.mp3";
		AudioCacheService service = bind();

		assertTrue(service.download(broken));
		settle();
		// The 500 reply leaves the item in ERROR, not cached, with no partial file on disk.
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(broken).state);
		assertFalse(service.isCached(broken));
		assertFalse(new File(service.getFilePath(broken)).exists());
		// The ERROR broadcast's FILE extra carries the status code in its text.
		assertTrue(last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("500"));

		assertTrue(service.download(url));
		// It is cancelled before settle runs, so settle hands the CANCEL to the downloader ahead
		// of the queued download.
		service.cancelDownload(url);
		settle();
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
		assertFalse(new File(service.getFilePath(url)).exists());
	}
}
