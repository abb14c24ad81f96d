package com.mivorio.dev704580.app802972;

final class Audio330647$17 implements TrackInfoListener {

	final Audio330647 outer;
	final AudioItem item;

	Audio330647$17(final Audio330647 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Both outcomes fill every track field. A null trackInfo sets artist, album and year to
		// empty, so values from the previous track do not remain.
		outer.removeDialog(3);
		Audio330647.access$4500(outer);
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
		outer.trackComment = "";
		outer.trackUrl = item.uri;
		Audio330647.access$4300(outer);
		// The flag is set only after all the fields are filled and before the dialog is shown.
		outer.trackInfoLoaded = true;
		Audio330647.access$4700(outer);
		outer.showDialog(2);
	}
}
