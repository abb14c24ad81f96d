package com.mivorio.dev704580.app802972;

final class Audio330647$18 implements Runnable {

	final Audio330647 outer;
	final AudioItem item;

	Audio330647$18(final Audio330647 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback path: shows the same dialog with only the title and url known, and the other
		// fields empty.
		outer.removeDialog(3);
		Audio330647.access$4500(outer);
		Audio330647.access$4700(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackUrl = item.uri;
		Audio330647.access$4300(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
