/*
 * Closes dialog 3 and resets the activity's track fields to this item's title and location, with
 * empty album, artist, genre and extra info. It then shows them, marks the info ready and opens
 * dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class AudioItemResetRunnable implements Runnable {
	final Audio331451 activity;
	final AudioItem item;
	
	AudioItemResetRunnable(Audio331451 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio331451.resetTrackInfo(activity);
		Audio331451.clearPlayerState(activity);
		activity.trackTitle = item.title;
		activity.album = "";
		activity.artist = "";
		activity.genre = "";
		activity.extraInfo = "";
		activity.location = item.location;
		Audio331451.showTrackInfo(activity);
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
