/*
 * Reads playback settings from one private SharedPreferences file.
 */
package com.mivorio.dev704580.app802972;

import android.content.Context;

/** The listener's stored playback settings. */
public final class PodcastPreferences {
	private static final String PREFS_NAME = "com.mivorio.dev704580.app802972.PodcastPreferences";
	private static final String KEY_PLAYER_TYPE = "playerType";

	private PodcastPreferences() {
	}

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		// valueOf throws IllegalArgumentException if the stored name is not a PlayerType constant.
		return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
	}
}
