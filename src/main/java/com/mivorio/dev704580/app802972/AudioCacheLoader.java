/*
 * Runs on IntentService's worker thread, one request at a time. It takes the file name from the
 * FILENAME extra, parses the map with AudioCacheMap.load and registers it under that name.
 */
package com.mivorio.dev704580.app802972;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Loads a cache map file into AudioCacheService's registry, then broadcasts LOADED, FILE_NOT_FOUND
 * or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.mivorio.dev704580.app802972.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev704580.app802972.extra.FILENAME");
		String result = "LOADED";

		// A missing file is only reported, never created; an unparsable one gives ERROR and
		// registers nothing.
		if (!getFileStreamPath(fileName).exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The action is the prefix plus the result word, and every extra of the request is copied
		// so receivers can tell which file it was.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
	}
}
