/*
 * Only static checks; every check that touches the cache also needs mounted storage, which is read
 * again at each call.
 */
package com.mivorio.dev704580.app802972;

import android.os.Environment;

/**
 * When the cache may be used and when downloads may start again. The cache folder is on external
 * storage. The switches are the app's cache settings; it has no settings screen, so they keep their
 * defaults. The screens ask under several names, each kept with its own meaning.
 */
public final class CacheSettings {
	/** Whether cached files are kept and played. */
	static boolean cacheEnabled = true;
	/** Whether downloads left queued, as after a restart, are started again. */
	static boolean autoDownload = true;
	/** Whether caching is held to Wi-Fi. */
	static boolean limitCacheToWifi = true;

	private CacheSettings() {
	}

	/** True while the external storage that holds the cache folder is mounted for writing. */
	public static boolean isStorageAvailable() {
		// MEDIA_MOUNTED means read and write; a read-only mount or a removed card gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The SD card is the external storage. */
	public static boolean isSdCardEnabled() {
		return isStorageAvailable();
	}

	public static boolean isCacheEnabled() {
		// Needs both the switch and mounted storage, so a removed card turns caching off while the
		// switch stays on.
		return cacheEnabled && isStorageAvailable();
	}

	public static boolean isCachingEnabled() {
		return isCacheEnabled();
	}

	public static boolean isAutoCacheEnabled() {
		return isCacheEnabled();
	}

	public static boolean isLimitCacheToWifi() {
		// Reads the switch alone, whatever the storage state.
		return limitCacheToWifi;
	}

	public static boolean isAutoDownloadEnabled() {
		// All the names down to isOfflineModeEnabled read autoDownload, so one switch turns them
		// on and off together.
		return autoDownload;
	}

	public static boolean isAutoDownload() {
		return autoDownload;
	}

	public static boolean isDownloadEnabled() {
		return autoDownload;
	}

	public static boolean isRestartInterruptedEnabled() {
		return autoDownload;
	}

	public static boolean isQueueProcessingEnabled() {
		return autoDownload;
	}

	/** Offline mode keeps the tracks downloaded for play without a connection. */
	public static boolean isOfflineModeEnabled() {
		return autoDownload;
	}

	/** Downloads may start when they are switched on and there is storage for them. */
	public static boolean isDownloadAllowed() {
		// Example: with autoDownload true but the card unmounted, this gives false.
		return autoDownload && isStorageAvailable();
	}

	public static boolean canDownload() {
		// Gives the same answer as isDownloadAllowed.
		return isDownloadAllowed();
	}
}
