/*
 * Fills the activity's track info from the item and the looked-up TrackInfo, refreshes the views,
 * then shows the panel and dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio331237 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio331237 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio331237.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank; the shoutcast
		// field is always blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio331237.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio331237.showTrackInfoPanel(activity);
		activity.showDialog(2);
	}
}
