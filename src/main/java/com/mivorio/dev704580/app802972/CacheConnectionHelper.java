package com.mivorio.dev704580.app802972;

/** What a screen holds of its pending connection to the cache: AudioCacheService is one. */
public interface CacheConnectionHelper {
}
