/*
 * Shows the info dialog for an item without reading its tags: it fills only the title and url,
 * empties the rest, marks the info as loaded and opens dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class Audio330647LoadRunnable implements Runnable {

	final Audio330647 outer;
	final AudioItem item;

	Audio330647LoadRunnable(final Audio330647 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback path: shows the same dialog with only the title and url known, and the other
		// fields empty.
		outer.removeDialog(3);
		outer.stopTrackInfoLookup();
		// Here the dialog is reset before the fields are written, whereas the track info listener
		// resets it after.
		outer.resetTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackUrl = item.uri;
		outer.updateTrackInfo();
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
