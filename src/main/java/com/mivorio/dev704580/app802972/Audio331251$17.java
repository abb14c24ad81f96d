/*
 * On receiving track info, refills the Audio331251 track-info fields from the item and the result,
 * refreshes the player-state UI and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev704580.app802972;

final class Audio331251$17 implements TrackInfoListener {
	final Audio331251 audio;
	final AudioItem item;

	Audio331251$17(Audio331251 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		// Fields and radio buttons are cleared first so nothing from an earlier track survives.
		audio.clearTrackInfoFields();
		audio.clearTrackInfoRadioButtons();

		audio.trackInfoTitle = item.title;
		// A null result blanks artist, album and year; title and description always come from the
		// item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoUIFromPlayerState();
		audio.showingTrackInfo = true;

		audio.showDialog(2);
	}
}
