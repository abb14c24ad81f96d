/*
 * Applies a tag read result for one track and opens dialog 2. With a null result artist, album and
 * year become empty, and the title and description still come from the item.
 */
package com.mivorio.dev704580.app802972;

final class Audio331169TrackInfoListener implements TrackInfoListener {
    final Audio331169 audio;
    final AudioItem trackToPlay;

    Audio331169TrackInfoListener(Audio331169 audio, AudioItem item) {
        this.audio = audio;
        this.trackToPlay = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        // The lookup is stopped before any field is written.
        this.audio.stopTrackInfoLookup();
        this.audio.trackInfoTitle = this.trackToPlay.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared because this information does not come from a
        // stream.
        this.audio.trackInfoShoutcast = "";
        // The description comes from the item, not from the tags.
        this.audio.trackInfoDescription = this.trackToPlay.description;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        // Reset follows the field writes and the flag, just before the dialog.
        this.audio.resetTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
