/*
 * Fills the Audio329001 track info fields once a lookup finishes: title and description come from
 * the AudioItem, artist, album and year from the TrackInfo result, then the views are updated and
 * dialog 2 is shown.
 */
package com.mivorio.dev704580.app802972;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio329001 audio;
    final AudioItem audioItem;

    TrackInfoCallback(Audio329001 audio329001, AudioItem audioItem) {
        this.audio = audio329001;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio329001.clearTrackInfo(this.audio);
        this.audio.trackTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.audioItem.description;
        Audio329001.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        // The dialog is refreshed only after every field is set, just before it is shown.
        Audio329001.refreshTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
