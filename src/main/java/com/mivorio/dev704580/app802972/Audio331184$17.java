/*
 * Fills the activity's track info fields for one AudioItem once track info arrives, removing
 * dialog 3 first and showing dialog 2 last. Title and description always come from the item, while
 * artist, album and year come from the info or are blank when it is null.
 */
package com.mivorio.dev704580.app802972;

final class Audio331184$17 implements TrackInfoListener {

	final AudioItem item;

	Audio331184$17(Audio331184 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		activity.removeDialog(3);
		Audio331184.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio331184.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio331184.resetTrackInfoView(activity);
		activity.showDialog(2);
	}

	final Audio331184 activity;
}
