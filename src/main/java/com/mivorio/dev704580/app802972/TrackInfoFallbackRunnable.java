/*
 * Shows track info built only from the item's own title and description: it removes dialog 3,
 * resets and prepares the activity's track-info state, blanks the artist, album, year and
 * shoutcast fields, refreshes the views, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio331479 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio331479 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
		return;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audio331479.resetTrackInfoState(this.activity);
		Audio331479.showTrackInfoDialog(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio331479.refreshTrackInfoViews(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		return;
	}
}
