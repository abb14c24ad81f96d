/*
 * Shows fetched track info in dialog 2 after removing dialog 3: the title and description come
 * from the item, the artist, album and year from the info, and the shoutcast field is always
 * blanked. Unlike the fallback runnable, it calls showTrackInfoDialog after the views are
 * refreshed.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio331479 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio331479 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
		return;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		Audio331479.resetTrackInfoState(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// A null info still opens the dialog, with empty artist, album and year.
		if (info == null) {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		} else {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio331479.refreshTrackInfoViews(this.activity);
		this.activity.showingTrackInfo = true;
		Audio331479.showTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
		return;
	}
}
