/*
 * Shows track info built only from an AudioItem's title and description: the other fields are
 * blanked, the views updated, and dialog 2 shown with the showing flag set.
 */
package com.mivorio.dev704580.app802972;

final class ShowTrackInfoTask implements Runnable {
    final Audio329001 audio;
    final AudioItem audioItem;

    ShowTrackInfoTask(Audio329001 audio329001, AudioItem audioItem) {
        this.audio = audio329001;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio329001.clearTrackInfo(this.audio);
        Audio329001.refreshTrackInfoDialog(this.audio);
        this.audio.trackTitle = this.audioItem.title;
        // AudioItem has no values for these, so empty strings are stored.
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.audioItem.description;
        Audio329001.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
