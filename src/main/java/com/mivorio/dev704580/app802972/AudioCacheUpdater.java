/*
 * Takes a map file name, a track address and the downloaded file's path from the request, and runs
 * on IntentService's worker thread. Each of the three setters tells the map's status listener, if
 * it has one, and the save at the end writes the whole map.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache map file it was started for, when that file is not
 * AudioCacheService's current one, and saves the file; then broadcasts SAVED or ERROR with the
 * request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST = "com.mivorio.dev704580.app802972.AudioCacheUpdater.broadcast.";
	private static final String EXTRA = "com.mivorio.dev704580.app802972.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_menu_save).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";

		try {
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			// An unregistered name falls back to the saved file, or to a new map with the default
			// limit when there is none; neither is registered.
			if (map == null) {
				map = getFileStreamPath(fileName).exists() ? AudioCacheMap.load(this, fileName)
						: new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			// Only the last path component is kept: a path ending in cache/audio/song.mp3 stores
			// "song.mp3", which getFilePath joins with the cache folder again.
			map.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, fileName);
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
