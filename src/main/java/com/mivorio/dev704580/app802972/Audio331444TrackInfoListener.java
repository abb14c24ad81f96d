/*
 * Runs once an asset or address tag lookup ends, clearing the lookup state before it refills the
 * fields from the item and the tags.
 */
package com.mivorio.dev704580.app802972;

/**
 * Fills the parent's info fields from loaded track info and replaces the progress dialog with the
 * info dialog.
 */
final class Audio331444TrackInfoListener implements TrackInfoListener {
	final Audio331444 parent;	
	final AudioItem item;
	
	Audio331444TrackInfoListener(Audio331444 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		parent.removeDialog(3);
		parent.stopTrackInfoLookup();
		parent.infoTitle = item.title;
		if (info != null) {
			parent.infoArtist = info.artist;
			parent.infoAlbum = info.album;
			parent.infoGenre = info.genre;
		} else {
			// Without info, the fields are blanked so values from an earlier item do not show.
			parent.infoArtist = "";
			parent.infoAlbum = "";
			parent.infoGenre = "";
		}
		// The comment is always blank, so the status section of dialog 2 stays hidden on this
		// path.
		parent.infoComment = "";
		// The item's address is shown as the location.
		parent.infoUrl = item.uri;
		parent.updateTrackInfo();
		// Set only after every field is filled, before the dialog that reads them is shown.
		parent.infoAvailable = true;
		parent.resetTrackInfoDialog();
		parent.showDialog(2);
	}

}
