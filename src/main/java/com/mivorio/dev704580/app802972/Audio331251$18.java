/*
 * Fills the Audio331251 track-info fields with only the item's title and description, blanks
 * artist, album, year and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class Audio331251$18 implements Runnable {
	final Audio331251 audio;
	final AudioItem item;

	Audio331251$18(Audio331251 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		// Clearing first keeps values from an earlier track out of the dialog.
		audio.clearTrackInfoFields();
		audio.clearTrackInfoRadioButtons();

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoUIFromPlayerState();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
