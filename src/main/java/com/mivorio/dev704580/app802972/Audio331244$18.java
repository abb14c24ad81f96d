/*
 * Shows dialog 2 for one AudioItem with only its title and source, leaving artist, album, year and
 * comment empty, after removing dialog 3.
 */
package com.mivorio.dev704580.app802972;

final class Audio331244$18 implements Runnable {

	final Audio331244 outer;
	final AudioItem item;


	Audio331244$18(final Audio331244 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}


	@Override
	public final void run() {

		outer.removeDialog(3);

		Audio331244.access$4500(outer);

		// Unlike the listener path, access$4700 runs here before the fields are filled.
		Audio331244.access$4700(outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoComment = "";
		outer.trackInfoSource = item.source;

		Audio331244.access$4300(outer);

		outer.showingTrackInfo = true;
		outer.showDialog(2);

	}

}
