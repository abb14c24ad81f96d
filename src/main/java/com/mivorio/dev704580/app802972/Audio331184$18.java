/*
 * Shows dialog 2 for one AudioItem without loaded track info. Dialog 3 is removed and the fields
 * are cleared and reset. Then only the item's title and description are filled, with artist,
 * album, year and shoutcast left blank.
 */
package com.mivorio.dev704580.app802972;

final class Audio331184$18 implements Runnable {

	final AudioItem item;

	Audio331184$18(Audio331184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio331184.clearTrackInfo(activity);
		Audio331184.resetTrackInfoView(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio331184.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio331184 activity;
}
