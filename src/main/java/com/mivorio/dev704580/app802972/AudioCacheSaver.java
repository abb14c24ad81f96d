/*
 * Runs on IntentService's worker thread and writes only a map already registered with
 * AudioCacheService; it never loads or creates one.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under a file name to that file, then broadcasts
 * SAVED or ERROR with the file name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.mivorio.dev704580.app802972.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs once per service instance, so the notification, on AudioCacheService's
		// channel, is up before any request is handled.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_menu_save).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "SAVED";

		try {
			// An unregistered name is reported as ERROR without writing, so an existing file of
			// that name is left as it was.
			if (map != null) {
				map.save(this, fileName);
			} else {
				result = "ERROR";
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
