package com.mivorio.dev704580.app802972;

/**
 * Fallback that shows the info dialog with just the item's title and URL.
 */
final class Audio331444$18 implements Runnable {
	final Audio331444 parent;
	final AudioItem item;
	
	Audio331444$18(Audio331444 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void run() {
		parent.removeDialog(3);
		Audio331444.access$4500(parent);
		// Here access$4700 runs before the fields are set, unlike in the info callback.
		Audio331444.access$4700(parent);
		parent.infoTitle = item.title;
		parent.infoArtist = "";
		parent.infoAlbum = "";
		parent.infoGenre = "";
		parent.infoComment = "";
		parent.infoUrl = item.uri;
		Audio331444.access$4300(parent);
		parent.infoAvailable = true;
		parent.showDialog(2);
	}
}
