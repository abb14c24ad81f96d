/*
 * When track info arrives, closes dialog 3 and replaces the activity's track fields with this
 * item's title and location. It sets album, artist and genre from the info, or to empty strings
 * when info is null, then shows them and opens dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class AudioItemInfoCallback implements InfoCallback {
	final Audio331451 activity;
	final AudioItem item;
	
	AudioItemInfoCallback(Audio331451 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(AudioInfo info) {
		activity.removeDialog(3);
		Audio331451.resetTrackInfo(activity);
		activity.trackTitle = item.title;
		if (info!=null) {
			activity.album = info.album;
			activity.artist = info.artist;
			activity.genre = info.genre;
		} else {
			activity.album = "";
			activity.artist = "";
			activity.genre = "";
		}
		activity.extraInfo = "";
		activity.location = item.location;
		Audio331451.showTrackInfo(activity);
		activity.infoReady = true;
		// Runs after showTrackInfo here, whereas AudioItemResetRunnable clears player state before
		// setting the fields.
		Audio331451.clearPlayerState(activity);
		activity.showDialog(2);
	}
}
