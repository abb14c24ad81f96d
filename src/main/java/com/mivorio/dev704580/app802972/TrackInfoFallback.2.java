/*
 * Runnable that shows the track-info dialog from the item's title and description alone, blanking
 * artist, album, year and the Shoutcast field. Unlike TrackInfoCallback, it shows the Wi-Fi
 * warning before the fields are filled.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoFallback implements Runnable {
	
	final Audio331473 owner;
	
	final AudioItem item;
	
	TrackInfoFallback(final Audio331473 el, final AudioItem item) {
		this.owner = el;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.checkWiFiRequired();
		owner.showWiFiWarningDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.freeTrackInfoResources();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
