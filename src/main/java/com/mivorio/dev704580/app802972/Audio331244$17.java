/*
 * Fills Audio331244's track info fields for one AudioItem when the lookup returns, then removes
 * dialog 3 and shows dialog 2; title and source always come from the item.
 */
package com.mivorio.dev704580.app802972;

final class Audio331244$17 implements TrackInfoListener {

	final Audio331244 outer;
	final AudioItem item;


	Audio331244$17(final Audio331244 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		outer.removeDialog(3);

		Audio331244.access$4500(outer);

		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// A null result leaves artist, album and year empty instead of keeping the previous
			// track's values.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoComment = "";
		outer.trackInfoSource = item.source;

		Audio331244.access$4300(outer);

		outer.showingTrackInfo = true;
		Audio331244.access$4700(outer);
		outer.showDialog(2);

	}

}
