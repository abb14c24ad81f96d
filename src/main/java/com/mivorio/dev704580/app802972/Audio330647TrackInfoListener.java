/*
 * Receives the result of a tag read for one item and opens dialog 2 with it. A null result still
 * produces the dialog, with empty artist, album and year.
 */
package com.mivorio.dev704580.app802972;

final class Audio330647TrackInfoListener implements TrackInfoListener {

	final Audio330647 outer;
	final AudioItem item;

	Audio330647TrackInfoListener(final Audio330647 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Both outcomes fill every track field. A null trackInfo sets artist, album and year to
		// empty, so values from the previous track do not remain.
		outer.removeDialog(3);
		// The lookup is stopped before the fields change, so one result is applied per request.
		outer.stopTrackInfoLookup();
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// The comment is set empty and the url comes from the item whatever the tag result is.
		outer.trackComment = "";
		outer.trackUrl = item.uri;
		outer.updateTrackInfo();
		// The flag is set only after all the fields are filled and before the dialog is shown.
		outer.trackInfoLoaded = true;
		// Reset comes after the fields and flag are set, just before the dialog is shown.
		outer.resetTrackInfoDialog();
		outer.showDialog(2);
	}
}
