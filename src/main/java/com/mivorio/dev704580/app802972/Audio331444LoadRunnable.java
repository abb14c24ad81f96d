/*
 * Posted instead of a lookup for a live stream whose address equals lastBadHtml, so the server is
 * not asked. It clears the lookup state, fills the fields from the item only and opens dialog 2.
 */
package com.mivorio.dev704580.app802972;

/**
 * Fallback that shows the info dialog with just the item's title and URL.
 */
final class Audio331444LoadRunnable implements Runnable {
	final Audio331444 parent;
	final AudioItem item;
	
	Audio331444LoadRunnable(Audio331444 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void run() {
		parent.removeDialog(3);
		parent.stopTrackInfoLookup();
		// Here resetTrackInfoDialog runs before the fields are set, unlike in the info callback.
		parent.resetTrackInfoDialog();
		parent.infoTitle = item.title;
		parent.infoArtist = "";
		parent.infoAlbum = "";
		parent.infoGenre = "";
		parent.infoComment = "";
		parent.infoUrl = item.uri;
		parent.updateTrackInfo();
		parent.infoAvailable = true;
		parent.showDialog(2);
	}
}
