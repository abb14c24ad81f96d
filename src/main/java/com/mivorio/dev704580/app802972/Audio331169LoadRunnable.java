/*
 * Shows the info dialog for a track without reading its tags: only the title and description come
 * from the item, the other fields become empty, and dialog 2 opens once showingTrackInfo is set.
 */
package com.mivorio.dev704580.app802972;

final class Audio331169LoadRunnable implements Runnable {
    final Audio331169 audio;
    final AudioItem trackToPlay;

    Audio331169LoadRunnable(Audio331169 audio, AudioItem item) {
        this.audio = audio;
        this.trackToPlay = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoLookup();
        // Reset happens before the fields are written here, but after them in the track info
        // listener.
        this.audio.resetTrackInfoDialog();
        this.audio.trackInfoTitle = this.trackToPlay.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        // The description comes from the item even though no tags were read.
        this.audio.trackInfoDescription = this.trackToPlay.description;
        this.audio.updateTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
