/*
 * Lists a manager's states: work in progress and the outcomes of loading, expanding and saving.
 */
package com.mivorio.dev704580.app802972;

/** What a playlist manager is doing, or what its last request ended in. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
