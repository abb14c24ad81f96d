/*
 * Fills the activity's track info from the AudioItem alone, blanking the other fields, then
 * removes dialog 3, shows the panel and shows dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class PendingTrackInfoRunnable implements Runnable {
	final Audio331237 activity;
	final AudioItem item;

	PendingTrackInfoRunnable(Audio331237 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Clearing comes first and updateTrackInfoViews comes after the fields are set, so the
		// views show these values.
		Audio331237.clearTrackInfo(activity);
		Audio331237.showTrackInfoPanel(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio331237.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
