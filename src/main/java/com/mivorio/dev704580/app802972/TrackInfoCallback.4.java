/*
 * Callback that, once track metadata is known, swaps one of the owner's dialogs for the track-info
 * dialog. It fills the owner's title and description from the item, and artist, album and year
 * from the info, or empty strings when the info is null.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoCallback implements AudioInfoCallback {
	
	final Audio331473 owner;
	
	final AudioItem item;

	TrackInfoCallback(final Audio331473 el, final AudioItem item) {
		this.owner = el;
		this.item = item;
	}
	
	
	@Override
	public final void onInfo(AudioInfo info) {
		owner.removeDialog(3);
		owner.checkWiFiRequired();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.freeTrackInfoResources();
		owner.showingTrackInfo = true;
		owner.showWiFiWarningDialog();
		owner.showDialog(2);
	}

}
