/*
 * Selects how the player plays a track; only one mode exists.
 */
package com.mivorio.dev704580.app802972;

/** How the player plays a track: STREAM plays it through MediaPlayer from its source. */
public enum PlayerType {
	STREAM
}
