/*
 * Implementations receive one call per state change, with the changed record's key.
 */
package com.mivorio.dev704580.app802972;

/** Hears of every change to a record of an AudioCacheMap, with the record's state. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
